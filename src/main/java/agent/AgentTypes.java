package agent;

/**
 * The browser fingerprints the Map protocol's native session can present, kept as plain ints:
 * 1 AGENT_CHROME_DESKTOP, 2 AGENT_CHROME_ANDROID, 3 AGENT_SAFARI, 4 AGENT_CLAVISTER. The native
 * session takes the ordinal (value - 1).
 */
public final class AgentTypes {
    public static final int AGENT_CHROME_DESKTOP = 1;
    public static final int AGENT_CHROME_ANDROID = 2;
    public static final int AGENT_SAFARI = 3;
    public static final int AGENT_CLAVISTER = 4;

    private AgentTypes() {
    }

    /** The first count agent types, in order. */
    public static int[] values(int count) {
        int[] types = new int[count];
        for (int i = 0; i < types.length; i++) {
            types[i] = i + 1;
        }
        return types;
    }

    public static int ordinal(int type) {
        return type - 1;
    }
}
