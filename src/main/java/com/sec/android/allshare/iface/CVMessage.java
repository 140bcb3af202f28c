/*
 * A Parcelable envelope for a request, response or event that travels between processes. The
 * constructors put one id into both actionID and eventID. The parcel form writes type, message ID,
 * both ids, the bundle and the reply Messenger's binder in a fixed order, and CREATOR reads them
 * back in that same order. A null Messenger travels as a null binder and comes back as null.
 */
package com.sec.android.allshare.iface;

import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One message between a client app and the service: an action or event ID, a Bundle and, for
 * requests, the Messenger that gets the reply. Types: 1 unknown, 2 request, 3 response, 4 event;
 * 0 is none of them.
 */
public class CVMessage implements Parcelable {
    private int msgType;
    private long msgID;
    private String actionID;
    private String eventID;
    private Bundle bundle;
    private Messenger messenger;

    /**
     * Type 0, with no id and no bundle.
     */
    public CVMessage() {
        this(0);
    }

    public CVMessage(int type) {
        this(type, null);
    }

    /** The ID is the action ID of a reply and the event ID of an event. */
    public CVMessage(int type, String id) {
        this(type, id, null);
    }

    /**
     * Both ids receive the same value; msgID stays 0 and the messenger stays null until they are
     * set.
     */
    public CVMessage(int type, String id, Bundle bundle) {
        this.msgType = type;
        this.actionID = id;
        this.eventID = id;
        this.bundle = bundle;
    }

    public int getMsgType() { return msgType; }
    public void setMsgType(int msgType) { this.msgType = msgType; }
    public long getMsgID() { return msgID; }
    public void setMsgID(long msgID) { this.msgID = msgID; }
    public String getActionID() { return actionID; }
    public void setActionID(String actionID) { this.actionID = actionID; }
    public String getEventID() { return eventID; }
    public void setEventID(String eventID) { this.eventID = eventID; }
    public Bundle getBundle() { return bundle; }
    public void setBundle(Bundle bundle) { this.bundle = bundle; }
    public Messenger getMessenger() { return messenger; }
    public void setMessenger(Messenger messenger) { this.messenger = messenger; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly, so a new field has to be added
        // at the same position on both sides.
        out.writeInt(msgType);
        out.writeLong(msgID);
        out.writeString(actionID);
        out.writeString(eventID);
        out.writeBundle(bundle);
        // Only the Messenger's binder crosses; the reader wraps it in a new Messenger that reaches
        // the same target.
        out.writeStrongBinder(messenger == null ? null : messenger.getBinder());
    }

    public static final Creator<CVMessage> CREATOR = new Creator<CVMessage>() {
        @Override
        public CVMessage createFromParcel(Parcel in) {
            // The constructor sets both ids to null, and the next lines overwrite them from the
            // parcel.
            CVMessage message = new CVMessage(in.readInt());
            message.msgID = in.readLong();
            message.actionID = in.readString();
            message.eventID = in.readString();
            // The bundle is read with this class's loader so that parcelables inside it can be
            // resolved.
            message.bundle = in.readBundle(CVMessage.class.getClassLoader());
            android.os.IBinder binder = in.readStrongBinder();
            message.messenger = binder == null ? null : new Messenger(binder);
            return message;
        }

        @Override
        public CVMessage[] newArray(int size) {
            return new CVMessage[size];
        }
    };
}
