/*
 * Serializable base type with public fields for a session id, an IP and a creation date.
 * Subclasses supply the id and name, and getUserType returns the concrete subclass's simple name.
 */
package com.norletra.vo;

import java.io.Serializable;
import java.util.Date;

public abstract class SessionUser implements Serializable {

    public String _sessionId;
    public String _ip;
    public Date _createDate;

    public abstract Serializable getId();

    public abstract String getName();

    public String getUserType() {
        return getClass().getSimpleName();
    }

}
