/*
 * Base for services that report results to listeners as named java.beans property-change events
 * instead of return values. The PropertyChangeSupport is created lazily by the first
 * addPropertyChangeListener call, so firing or removing before then does nothing.
 * handleOtherStatus turns a server status other than success into an error event that carries the
 * JSON msg text.
 */
package com.selvirel.carmayor.service;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.json.JSONObject;

public abstract class BaseService implements Service {

    private PropertyChangeSupport mSupport;

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (mSupport == null) {
            mSupport = new PropertyChangeSupport(this);
        }
        mSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void fire(String propertyName, Object newValue) {
        // Uses null as the old value. PropertyChangeSupport skips an event only when the old and
        // new values are equal and non-null, so every call made this way is delivered.
        fire(propertyName, null, newValue);
    }

    @Override
    public void fire(String propertyName, Object oldValue, Object newValue) {
        if (mSupport != null) {
            mSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (mSupport != null) {
            mSupport.removePropertyChangeListener(listener);
        }
    }

    @Override
    public void removeAllPropertyChangeListener() {
        if (mSupport != null) {
            // getPropertyChangeListeners returns a separate array, so removing entries inside the
            // loop does not disturb the iteration.
            PropertyChangeListener[] listeners = mSupport
                    .getPropertyChangeListeners();
            for (int i = 0; i < listeners.length; i++) {
                PropertyChangeListener listener = listeners[i];
                mSupport.removePropertyChangeListener(listener);
            }
        }
    }

    protected void handleOtherStatus(int status, JSONObject json) {
        // optString gives an empty string when msg is absent, so each error event carries a
        // non-null message.
        String msg = json.optString("msg");
        // Example: status -991 fires Pro_TokenTimeout with the msg text, and an unlisted code such
        // as -1 falls to Other_Error.
        switch (status) {
            case 0: {
                fire("Pro_Error", msg);
                break;
            }
            case -991: {
                fire("Pro_TokenTimeout", msg);
                break;
            }
            case -996: {
                fire("Pro_DataError", msg);
                break;
            }
            case -997: {
                fire("Pro_ParamsError", msg);
                break;
            }
            default: {
                fire("Other_Error", msg);
                break;
            }
        }
    }

}
