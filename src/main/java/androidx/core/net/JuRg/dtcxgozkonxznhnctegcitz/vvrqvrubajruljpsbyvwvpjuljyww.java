/*
 * Declares a final class that only holds six public static int constants; nothing in this class
 * reads, derives or combines their values.
 */
package androidx.core.net.JuRg.dtcxgozkonxznhnctegcitz;

public final class vvrqvrubajruljpsbyvwvpjuljyww {
    public static final int CDLUGGWYYJ = 760819826;
    public static final int SRBOIDXWCR = -1989173279;
    public static final int RLJNGLEXYY = -63424600;
    public static final int OACAGLMJBR = -2099316734;
    public static final int UMLQHMCGRE = 2060705575;
    public static final int RHLEIDAMTS = 925942993;
}
