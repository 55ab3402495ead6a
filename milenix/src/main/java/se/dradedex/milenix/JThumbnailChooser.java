/*
 * Shows a 160-pixel thumbnail of the root album object's representing item, with previous and next
 * buttons that move that representing item through the root's non-folder descendants in
 * depth-first order. Each step flattens the whole tree again, finds the current item in the list
 * and sets its neighbour on the root. setAlbumObject registers a listener for the root's
 * "representingAlbumObject" and "children" changes, and that listener re-enables both buttons and
 * redraws the image. The buttons switch themselves off when they reach an end of the list.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.dradedex.component.JPlainButton;

public class JThumbnailChooser extends JComponent
{
	public static final int IMAGE_SIZE = 160;	
	public static final int BORDER_SIZE = 10;

	private static final Dimension imageBounds = new Dimension(IMAGE_SIZE, IMAGE_SIZE);

	private AlbumObject root;
	PropertyChangeListener representingAlbumObjectListener; 
	
	JLabel imageLabel = new JLabel();
	
	Action previousAction = new AbstractAction("", Icons.getIcon("tiny.left"))
	{
		public void actionPerformed(ActionEvent e)
		{
			// A null result means there is no earlier leaf, so this button turns itself off.
			// Stepping back proves that a later leaf exists, so next is switched on again.
			AlbumObject rep = findClosestAlbumObject(root.getRepresentingAlbumObject(true), true);
			if (rep != null) 
			{
				root.setRepresentingAlbumObject(rep);
				nextAction.setEnabled(true);
			}
			else
				setEnabled(false);
		}
	};

	Action nextAction = new AbstractAction("", Icons.getIcon("tiny.right"))
	{
		public void actionPerformed(ActionEvent e)
		{
			// This mirrors the previous action: a null result at the last leaf disables next, and
			// a successful step re-enables previous.
			AlbumObject rep = findClosestAlbumObject(root.getRepresentingAlbumObject(true), false);
			if (rep != null) 
			{
				root.setRepresentingAlbumObject(rep);
				previousAction.setEnabled(true);
			}
			else
				setEnabled(false);
		}
	};

	public JThumbnailChooser() 
	{
		init();
		// With no root, both buttons start disabled and no icon is shown.
		setAlbumObject(null);
	}
	
	public JThumbnailChooser(AlbumObject root) 
	{
		init();
		setAlbumObject(root);
		renderImage();
	}

	/**
	 * This is a linear scan over the flattened leaves, matched by identity. With list [a, b, c]
	 * and rep b, previous returns a and next returns c. With rep a, previous returns null, because
	 * last is still null. With rep c, next runs off the end and returns null. A rep that is not in
	 * the list also gives null.
	 */
	private AlbumObject findClosestAlbumObject(AlbumObject rep, boolean previous)
	{
		List<AlbumObject> list = new LinkedList<AlbumObject>();
		buildList(root, list);
		AlbumObject last = null;
		boolean returnThis = false;
		for (AlbumObject ao : list)
		{
			if (returnThis)
				return ao;
			if (ao == rep)
			{
				if (previous)
					return last;
				else
					returnThis = true;
			}
			last = ao;
		}
		return null;
	}
	
	/**
	 * Folders are recursed into and never added, so the list holds only leaves, in child order.
	 */
	private void buildList(AlbumObject folder, List<AlbumObject> list)
	{
		List<AlbumObject> children = folder.getChildren();
		for (AlbumObject ao : children)
		{
			if (ao.isFolder())
				buildList(ao, list);
			else
				list.add(ao);
		}
	}
	
	public void setAlbumObject(AlbumObject ao)
	{
		// The listener is detached from the old root first, so that root's later changes no longer
		// redraw this component.
		if (root != null && representingAlbumObjectListener != null)
		{
			root.removePropertyChangeListener(representingAlbumObjectListener);
		}
		root = ao;
		// Only a non-null children list is tested, so a root with an empty list still enables both
		// buttons.
		boolean hasChildren = ao!=null && ao.getChildren()!=null;
		previousAction.setEnabled(hasChildren);
		nextAction.setEnabled(hasChildren);
		if (hasChildren)
			{
			renderImage();
			// A fresh listener is created on every call; the previous one is removed from the old
			// root at the start of this method.
			representingAlbumObjectListener = new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					previousAction.setEnabled(true);
					nextAction.setEnabled(true);
					renderImage();
				}
			};
			root.addPropertyChangeListener("representingAlbumObject", representingAlbumObjectListener);
			root.addPropertyChangeListener("children", representingAlbumObjectListener);
		}
		else
		{
			representingAlbumObjectListener = null;
			imageLabel.setIcon(null);
		}
	}

	public AlbumObject getAlbumObject()
	{
		return root;
	}
	
	/**
	 * This reads from root, so it needs a non-null root.
	 */
	private void renderImage()
	{
		try
		{
			AlbumObject rep = root.getRepresentingAlbumObject(true);
			imageLabel.setText(null);
			if (rep != null)
				imageLabel.setIcon(rep.getRepresentingIcon(imageBounds, false));
			else
				imageLabel.setIcon(null);
		}
		catch (IOException ex)
		{
			// The icon is cleared and this text shown; a later successful render clears the text.
			imageLabel.setIcon(null);
			imageLabel.setText("Broken");
		}
	}
	

	private void init()
	{
		setLayout(new BorderLayout());
		setOpaque(true);
		setBackground(SystemColor.text);
		setBorder(BorderFactory.createLineBorder(Color.lightGray));

		imageLabel.setPreferredSize(new Dimension(IMAGE_SIZE, IMAGE_SIZE));
		imageLabel.setOpaque(true);
		imageLabel.setBackground(SystemColor.text);
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
		JPanel imagePanel = new JPanel(new BorderLayout());
		// The border leaves 10 pixels above and beside the image and none below, where the button
		// row sits.
		imagePanel.setBorder(BorderFactory.createEmptyBorder(BORDER_SIZE, BORDER_SIZE, 0, BORDER_SIZE));
		imagePanel.setBackground(SystemColor.text);
		imagePanel.setOpaque(true);
		imagePanel.add(imageLabel, BorderLayout.CENTER);		
		
		add(imagePanel, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setBackground(SystemColor.text);

		JPlainButton previousButton = new JPlainButton(previousAction);
		previousButton.setRealBorder(BorderFactory.createEmptyBorder(6, 6, 6, 20));
		JPlainButton nextButton = new JPlainButton(nextAction);
		nextButton.setRealBorder(BorderFactory.createEmptyBorder(6, 20, 6, 6));

		buttonPanel.add(previousButton, BorderLayout.WEST);
		buttonPanel.add(nextButton, BorderLayout.EAST);	
		add(buttonPanel, BorderLayout.SOUTH);
	}

}
