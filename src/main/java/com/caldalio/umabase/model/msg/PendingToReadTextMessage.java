/*
 * Holds a text message with its creation time and a lifetime, and converts it to and from one
 * string through StringUtils' array encoding. encode writes the three fields in a fixed order and
 * decode reads them back by the same positions, so the two must change together. hasExpired
 * compares creation time plus lifetime with a timestamp supplied by the caller.
 */
package com.caldalio.umabase.model.msg;

import com.caldalio.umabase.util.StringUtils;

public class PendingToReadTextMessage {


    private long creationTime;
    private String msg;
    private long expirationTimeMS;

    public PendingToReadTextMessage(long creationTime, String msg, long expirationTimeMS) {
        this.creationTime = creationTime;
        this.msg = msg;
        this.expirationTimeMS = expirationTimeMS;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getExpirationTimeMS() {
        return expirationTimeMS;
    }

    public void setExpirationTimeMS(long expirationTimeMS) {
        this.expirationTimeMS = expirationTimeMS;
    }


    /**
     * Returns null for null input or when the decoded array does not have exactly three elements.
     * A non-numeric first or third element makes Long.parseLong throw NumberFormatException.
     */
    public static PendingToReadTextMessage decode(String codedMsg) throws Exception
    {
        PendingToReadTextMessage m= null;
        if(codedMsg!=null) {
            String[] attribs = StringUtils.decodeArray(codedMsg);
            if (attribs != null && attribs.length == 3) {
                m = new PendingToReadTextMessage(Long.parseLong(attribs[0]), attribs[1], Long.parseLong(attribs[2]));
            }
        }
        return m;
    }

    public String encode()
    {
        String r= null;
        String[] tm= new String[3];
        tm[0]= Long.toString(this.creationTime);
        tm[1]= this.msg;
        tm[2]= Long.toString(this.expirationTimeMS);
        r= StringUtils.encodeArray(tm);
        return r;
    }

    /**
     * A lifetime of zero or less means the message never expires. A message created at 1000 with
     * lifetime 500 counts as expired from ts 1500 onward, because the comparison is inclusive.
     */
    public boolean hasExpired(long ts){
        boolean r= false;
        if(expirationTimeMS>0) {
            r = creationTime + expirationTimeMS <= ts;
        }
        return r;
    }
}
