package se.dradedex.milenix;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.dradedex.component.JNotification;
import se.dradedex.explorer.MileNixExplorer;

/**
 * Queues notifications and shows them one at a time on a background thread. HIGH priority ones
 * jump to the front of the queue.
 */
public class NotificationManager implements PropertyChangeListener {
	private MileNixExplorer explorer;
	private LinkedList<JNotification> queue = new LinkedList<JNotification>(); //contains pending notifications
	private JNotification active = null; //the notification currently displayed
	private final List<JNotification> oldNotifications = Collections.synchronizedList(new LinkedList<JNotification>()); //notifications that have been shown
	private int showCount = 0;
	private boolean wakePending = false; //set by nextNotification, guarded by the managerThread monitor
	private final Thread managerThread = new ManagerThread();
	
	/**
	 * Once this many notifications have been shown, low priority
	 * notifications are discarded.
	 */
	private final static int MAX_SHOW_COUNT = 2;

	public NotificationManager(MileNixExplorer explorer) {
		this.explorer = explorer;
		managerThread.start();
	}
	
	synchronized public void showNotification(JNotification n) {
        JNotification.Priority prio = n.getPriority();
        if (prio == JNotification.Priority.HIGH) {
            // A HIGH notification wakes the thread even while another is visible, so the active
            // one is taken down and this one is shown at once.
            queue.addFirst(n);
            nextNotification();
        } else {
            queue.addLast(n);
            // Other priorities wait their turn while something is visible. The thread wakes on
            // expiration or dismissal.
            if (!isCurrentlyShowing()) {
                nextNotification();
            }
        }
	}
	
    private boolean isCurrentlyShowing() {
        return (active != null) && (active.isVisible());
    }

    private void nextNotification() {
        // notify() needs the managerThread monitor, which is the same object run() waits on.
        synchronized(managerThread) {
            wakePending = true;
		    managerThread.notify();
        }
	}
	
	public int getShowCount() {
		return showCount;
	}

	/**
	 * Get the notification that is currently being shown, or null if
	 * there is no notification on the screen.
	 */
	public JNotification getActiveNotification() {
		if((active != null) && active.isVisible())
			return active;
		else
			return null;
	}

	/**
	 * Get the notifications that have been shown, oldest first, for the notifications popup.
	 * The list is live: removing a notification here removes it from the manager.
	 */
	public List<JNotification> getOldNotifications() {
		return oldNotifications;
	}

	/**
	 * File a notification with the old ones without showing it, for the notifications popup.
	 */
	public void addOldNotification(JNotification n) {
		oldNotifications.add(n);
	}

	/**
	 * Forget a notification that has been shown, e.g. after it was dismissed in the popup.
	 */
	public void removeOldNotification(JNotification n) {
		oldNotifications.remove(n);
	}

	/**
	 * Registered only for "dismissed", so a dismissed notification makes way for the next one at
	 * once.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		nextNotification();
	}
	
	/**
	 * Shows the notifications one at a time.
	 *
	 */
	private class ManagerThread extends Thread {
		public ManagerThread() {
			super("Notifiation manager");
		}
			
		public void run() {
			long delay = 0;
			try {
				while (true) {
		            synchronized (this) {
		            	// A delay of 0 waits until notified. Otherwise it is the active
		            	// notification's expiration.
		            	if (!wakePending)
		            		wait(delay);
		            	wakePending = false;
		            }
		            
		            if(active != null) {
		            	if(active.isShowing()) {
		            		active.rollDown();
		            		active.setVisible(false);
		            	}
		            	active.removePropertyChangeListener(NotificationManager.this);
		            	active = null;
		            }
		            
		            // After MAX_SHOW_COUNT notifications of any priority, LOW ones still queued
		            // are dropped. The manager lock guards the queue against showNotification.
		            if(showCount >= MAX_SHOW_COUNT) {
		            	synchronized (NotificationManager.this) {
							Iterator<JNotification> memberOfQueue = queue.iterator();
							while (memberOfQueue.hasNext()) {
								JNotification n = memberOfQueue.next();
								if(n.getPriority() == JNotification.Priority.LOW)
									memberOfQueue.remove();
							}
		            	}
		            }
		            
		            JNotification next;
		            synchronized (NotificationManager.this) {
		            	next = queue.pollFirst();
		            }
		            if (next != null) {
		            	active = next;
		            	active.jumpDown();
		            	active.setVisible(true);
		            	active.addPropertyChangeListener("dismissed", 
		            			                         NotificationManager.this);
		            	explorer.setNotification(active);
		            	if (!oldNotifications.contains(active))
		            		oldNotifications.add(active);
		            	showCount++;
		            	active.rollUp();
		            	// Expiration is in seconds, so 5 gives 5000 ms. An expiration of 0 keeps
		            	// the notification up until it is dismissed or a HIGH one arrives.
		            	delay = 1000 * active.getExpiration();
		            } else {
		                delay = 0;
		            }
				}
			} catch(InterruptedException ex) {
				//Thread ends on interrupt
			}
		}
	}
}
