package de.ixsavel.security.tls.brainpool.curves;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Add the TLS brainpool curves (RFC 7027 named curve ids 26, 27, 28) to the id/OID maps of the
 * JDK's elliptic curves TLS extension, so that the curves added to the curve DB can be offered
 * and accepted in a handshake.
 */
public class ECExtender {

    /**
     * Internal JDK class, resolved by name at run time, so its absence surfaces as
     * ClassNotFoundException.
     */
    private static final String className = "sun.security.ssl.EllipticCurvesExtension";

    private static final String[][] CURVES = {
        {"26", "1.3.36.3.3.2.8.1.1.7"},
        {"27", "1.3.36.3.3.2.8.1.1.11"},
        {"28", "1.3.36.3.3.2.8.1.1.13"}};

    @SuppressWarnings("unchecked")
    public static void addBrainpoolCurves() throws ReflectiveOperationException {
        Class<?> clazz = Class.forName(className);

        Field idToOidField = clazz.getDeclaredField("idToOidMap");
        idToOidField.setAccessible(true);
        Map<Integer, String> idToOid = (Map<Integer, String>) idToOidField.get(null);

        Field oidToIdField = clazz.getDeclaredField("oidToIdMap");
        oidToIdField.setAccessible(true);
        Map<String, Integer> oidToId = (Map<String, Integer>) oidToIdField.get(null);

        for (String[] curve : CURVES) {
            Integer id = Integer.valueOf(curve[0]);
            idToOid.putIfAbsent(id, curve[1]);
            oidToId.putIfAbsent(curve[1], id);
        }
    }
}
