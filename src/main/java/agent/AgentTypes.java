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

    private static final String[] NAMES = {"AGENT_CHROME_DESKTOP", "AGENT_CHROME_ANDROID", "AGENT_SAFARI", "AGENT_CLAVISTER"};

    private AgentTypes() {
    }

    /** The first count agent types, in order. */
    public static int[] values(int count) {
        int[] types = new int[Math.min(count, NAMES.length)];
        for (int i = 0; i < types.length; i++) {
            types[i] = i + 1;
        }
        return types;
    }

    public static int ordinal(int type) {
        if (type < 1 || type > NAMES.length) {
            throw new IllegalArgumentException("unknown agent type " + type);
        }
        return type - 1;
    }

    public static String name(int type) {
        return NAMES[ordinal(type)];
    }
}
