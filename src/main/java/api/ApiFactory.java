package api;

/** The device id the other version's API requests carry (set by com.fendetor.Application). */
public final class ApiFactory {
    public static String XAPI_DEV_ID;
}
