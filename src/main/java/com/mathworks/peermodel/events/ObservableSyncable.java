package com.mathworks.peermodel.events;

/**
 * An Observable whose sync observers are called before its other observers.
 */
public interface ObservableSyncable extends Observable {

    void addSyncEventListener(String type, Observer observer);

    void removeSyncEventListener(String type, Observer observer);
}
