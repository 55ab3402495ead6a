/*
 * Lays out closeup panels in a grid, one per object selected in the thumb strip. A selection
 * change only sets a flag and requests a repaint, and the grid is rebuilt during the next paint.
 * When the selection size equals the panel count, panels keep their places and only their objects
 * change. Otherwise the grid is resized for at most two rows of three, panels already showing a
 * selected object are kept, freed panels are reused and new ones are created only when none
 * remain. Extra slots get panels with no object.
 */
package net.milenix.review;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JPanel;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.milenix.AlbumObject;

@SuppressWarnings("serial")
class JCloseupGrid extends JPanel
{
	private final ReviewMode reviewMode;
	private boolean needsRelayout = true;
	
	public JCloseupGrid(ReviewMode reviewMode)
	{
		super(new GridLayout(1, 1));
		this.reviewMode = reviewMode;
		
		reviewMode.thumbStrip.selectionModel.addSelectionListener(model -> {
			needsRelayout=true;
			repaint();
		});
		
		setOpaque(true);
	}

	int getFirstIndex()
	{
		// Needs at least one panel and reads the index held by the first one.
		return ((JCloseupPanel)getComponent(0)).index;
	}

	public int getGridSize()
	{
		GridLayout gl = (GridLayout) getLayout();
		return gl.getRows()*gl.getColumns();
	}

	int getCurrentPage()
	{
		// Integer division; a first index of 7 in a 2x3 grid gives page 1.
		return getFirstIndex() / getGridSize();
	}

	private void updateLayout()
	{
		// Panels without an object are filtered out because a concurrent map rejects null keys;
		// two panels holding the same object would make the collector throw.
		Map<AlbumObject,JCloseupPanel> panelMap = Stream.of(getComponents())
			.map(comp -> (JCloseupPanel)comp)
			.filter(panel->panel.getAO()!=null)
			.collect(Collectors.toConcurrentMap(comp -> comp.getAO(), comp -> comp));
		List<MileNixObject> sel = reviewMode.thumbStrip.selectionModel.getSelectedObjects();
		
		if (sel.size() == getComponentCount()) // Update panels with new contents, without changing the panels or layout
		{
			int i = 0;
			for (MileNixObject jao : sel)
			{
				((JCloseupPanel) getComponents()[i]).setAO(jao.ao);
				i++;
			}
		}
		else // Reorganize panels
		{
			removeAll();
			
			int total = adaptLayout(sel.size());
			// Selections larger than the grid are cut to fit; eight objects in a 2x3 grid keep the
			// first six.
			if (sel.size() > total)
				sel = sel.subList(0, total);

			JCloseupPanel[] newPanels = new JCloseupPanel[total];
			int i = 0;
			for (MileNixObject jao : sel)
			{
				JCloseupPanel closeup = panelMap.remove(jao.ao);
				if (closeup != null)
					closeup.setAO(jao.ao);
				newPanels[i++] = closeup;
			}
			List<JCloseupPanel> remainingPanels = new ArrayList<>(panelMap.values()); // Panels which have been allocated before, but which are now unused

			for (i = 0; i < newPanels.length; i++)
			{
				if (newPanels[i] == null)
				{
					AlbumObject ao = null;
					// Slots past the selection get no object; five selected objects in a 2x3 grid
					// leave the sixth panel empty.
					if (i < sel.size())
						ao = sel.get(i).ao;
						
					JCloseupPanel closeup;
					if (!remainingPanels.isEmpty())
					{
						closeup = remainingPanels.remove(0);
						closeup.setAO(ao);
					}
					else
					{
						closeup = new JCloseupPanel(reviewMode, ao);
					}
					newPanels[i] = closeup;
				}
				add(newPanels[i]);
			}
			
			validate();
		}
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (needsRelayout)
		{
			// Cleared before rebuilding so a repaint caused by the rebuild does not rebuild again.
			needsRelayout = false;
			updateLayout();
		}
	}
	
	/**
	 * Returns the slot count. One or two objects use one row; more use two rows with half the
	 * count rounded up as columns, capped at 3. Three or four objects give 2x2, five gives 2x3,
	 * seven would give 4 columns but is capped at 3, and zero gives one row of zero columns.
	 */
	private int adaptLayout(int nComponents)
	{
		int rows = 1;
		int cols = 1;
		
		if (nComponents > 2)
		{
			rows = 2;
			cols = (nComponents + 1) / rows;
		}
		else
			cols = nComponents;
		if (cols > 3)
			cols = 3;
		
		GridLayout gl = (GridLayout) getLayout();
		gl.setColumns(cols);
		gl.setRows(rows);
		
		return rows * cols;
	}

	void handleGlassPanelVisibility(boolean show)
	{
		// Every child is cast, so the grid must only hold closeup panels.
		for (Component c : getComponents())
		{
			JCloseupPanel closeup=(JCloseupPanel)c;
			closeup.handleGlassPanelVisibility(show);
		}
	}
}
