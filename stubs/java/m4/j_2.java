// Stand-in for an ics-openvpn core class (repackaged as m4 in the other version's build; the
// library cannot be had here). com.fendetor.Application reads its field only to load the class.
package m4;

public class j_2 {
    public static int a;
}
