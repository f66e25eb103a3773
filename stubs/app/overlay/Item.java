// Stand-in for the overlay SDK's push item (app.overlay.Item): the push's fields, carried in the
// lock-screen activity's intent.
package app.overlay;

import java.io.Serializable;

public class Item implements Serializable {
    private static final long serialVersionUID = 1L;

    private String pushType;
    private String subType;
    private String title;
    private String summary;
    private String message;
    private String content;
    private String link;
    private String linkData;
    private String displayOption;
    private String sentDate;
    private String validSeconds;
    private String secondaryToken;
    private byte flags;

    public String getPushType() { return pushType; }
    public void setPushType(String v) { pushType = v; }
    public String getSubType() { return subType; }
    public void setSubType(String v) { subType = v; }
    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public String getSummary() { return summary; }
    public void setSummary(String v) { summary = v; }
    public String getMessage() { return message; }
    public void setMessage(String v) { message = v; }
    public String getContent() { return content; }
    public void setContent(String v) { content = v; }
    public String getLink() { return link; }
    public void setLink(String v) { link = v; }
    public String getLinkData() { return linkData; }
    public void setLinkData(String v) { linkData = v; }
    public String getDisplayOption() { return displayOption; }
    public void setDisplayOption(String v) { displayOption = v; }
    public String getSentDate() { return sentDate; }
    public void setSentDate(String v) { sentDate = v; }
    public String getValidSeconds() { return validSeconds; }
    public void setValidSeconds(String v) { validSeconds = v; }
    public String getSecondaryToken() { return secondaryToken; }
    public void setSecondaryToken(String v) { secondaryToken = v; }
    public byte getFlags() { return flags; }
    public void setFlags(byte v) { flags = v; }
}
