/*
 * Holds one programme's channel id, start and stop times, texts and icon as filled during a guide
 * parse, with every field starting as an empty string. Title, sub-title and description are
 * escaped on entry: quotes and @ become entities, newlines become " | " and tabs become spaces.
 */
package app.epg;

public class Programme {
    private String description;
    private String icon;
    private String start;
    private String stop;
    private String subTitle;
    private String title;
    private String channelId;

    public Programme(String channelId) {
        this.channelId = channelId;
        description = "";
        icon = "";
        subTitle = "";
        title = "";
        start = "";
        stop = "";
    }

    /**
     * Backslashes are removed first, so the escaped-quote rule never matches and every quote
     * becomes &quot;. For example, say \"hi\" becomes say &quot;hi&quot;.
     */
    private String escapeText(String values) {
        values = replaceAllRepeated(values, "\\\\", "");
        values = replaceAllRepeated(values, "\\\"", "&quot;");
        values = replaceAllRepeated(values, "\"", "&quot;");
        values = replaceAllRepeated(values, "@", "&commat;");
        values = replaceAllRepeated(values, "\n", " | ");
        values = replaceAllRepeated(values, "\t", " ");

        return values;
    }

    /**
     * Loops until chars is absent, so matches formed by a replacement are replaced again; removing
     * two-backslash pairs turns a run of three backslashes into one. A replacement containing
     * chars would keep the loop from ending.
     */
    private String replaceAllRepeated(String str, String chars, String replacement) {
        while (str.contains(chars)) {
            str = str.replace(chars, replacement);
        }

        return str;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getStart() {
        return start;
    }

    public String getStop() {
        return stop;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Each call adds its escaped text directly after the existing text, with no separator.
     */
    public void appendDescription(String description) {
        this.description += escapeText(description);
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * A value with no space gets " +0000": T becomes "T +0000", while "T +0300" stays. A null
     * start fails on contains.
     */
    public void setStart(String start) {
        this.start = start;

        if (!this.start.contains(" "))
            this.start += " +0000";
    }

    public void setStop(String stop) {
        this.stop = stop;
        if (!this.stop.contains(" "))
            this.stop += " +0000";
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = escapeText(subTitle);
    }

    public void setTitle(String title) {
        this.title = escapeText(title);
    }
}
