package com.obberix.smb.observables;

import java.util.Observable;

/**
 * The one Observable through which the media notification's actions reach ObbeRixService.
 */
public class ObservableObject extends Observable {

    private static final ObservableObject instance = new ObservableObject();

    public static ObservableObject getInstance() {
        return instance;
    }

    /**
     * Hands an action string on to every observer.
     */
    public void updateValue(String action) {
        synchronized (this) {
            setChanged();
            notifyObservers(action);
        }
    }
}
