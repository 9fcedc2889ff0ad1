/*
 * Keeps one shared registry that maps notification names to lists of observer records, and
 * delivers a notification by reflectively calling a named public method that takes an
 * NSNotification on each registered observer. The shared instance is created lazily through
 * DispatchOnce. Adding, firing and removing all lock the same map, so delivery runs on the firing
 * thread while that lock is held.
 */
package net.jalsavo.basekit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class NSNotificationCenter  {

    public class Observer {
        public Object observer;
        public String method;
        public Object object;
        public Observer(Object observer, String method, Object object) {
            this.observer = observer;
            this.method = method;
            this.object = object;
        }
    }

    public static NSNotificationCenter getDefaultCenter() {
        sDefaultCenterOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object data) {
                sDefaultCenter = new NSNotificationCenter();
            }
        });

        return sDefaultCenter;
    }

    private static DispatchOnce sDefaultCenterOnce = new DispatchOnce();
    private static NSNotificationCenter sDefaultCenter;

    private HashMap<String, ArrayList<Observer>> mObservers;

    private NSNotificationCenter() {
        mObservers = new HashMap<String, ArrayList<Observer>>();
    }

    /**
     * Duplicates are not detected: registering the same observer twice stores two records, and it
     * is called twice per notification.
     */
    public void addObserver(Object observer, String method, String notificationName, Object object) {
        synchronized (mObservers) {
            ArrayList<Observer> observers = mObservers.get(notificationName);
            if (observers == null) {
                observers = new ArrayList<Observer>();
                mObservers.put(notificationName, observers);
            }

            observers.add(new Observer(observer, method, object));
        }
    }

    public void fireNotification(String name, HashMap<String, Object> info) {
        synchronized (mObservers) {
            ArrayList<Observer> observers = mObservers.get(name);

            for (Observer entry : NSArray.safeArray(observers)) {
                // The notification carries the object stored at registration, not one passed by
                // the caller, together with the caller's info map.
                NSNotification notification = new NSNotification(name, entry.object, info);
                try {
                    // getMethod finds only public methods; a missing method or an observer that
                    // throws is printed and skipped, so the remaining observers still receive the
                    // notification.
                    Method notify = entry.observer.getClass().getMethod(entry.method, NSNotification.class);
                    notify.invoke(entry.observer, new Object[]{notification});
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    public void removeObserver(Object observer, String name, Object object) {
        synchronized (mObservers) {
            ArrayList<Observer> observers = mObservers.get(name);
            // Matches are gathered first and then removed in one step; observer and object are
            // compared by identity, and the method name plays no part.
            ArrayList<Observer> toRemove = new ArrayList<Observer>();
            for (Observer entry : NSArray.safeArray(observers)) {
                if (entry.observer == observer && entry.object == object) {
                    toRemove.add(entry);
                }
            }
            if (observers != null) {
                observers.removeAll(toRemove);
            }
        }
    }
}
