package de.ixsavel.security.tls.brainpool.curves;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.spec.ECParameterSpec;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Add the TLS brainpool curves to the Java 1.8 CurveDB.
 *
 */
public class TlsBrainCurvesJava8 {

    /**
     * Whether this class can be loaded decides between this path and TlsBrainCurvesJava7.
     */
    private static final String className = "sun.security.ec.CurveDB";
    private static final int P = 1;

    // split pattern passed to sun.security.ec.CurveDB.add
    private static final String SPLIT_PATTERN = ",|\\[|\\]";   // allowed splitters
    /**
     * Filled lazily by add on the first successful buildAdd; later adds skip the lookup.
     */
    private static Method addMethod;

    /**
     * Using reflection, get access to the private add method.
     *
     * @return Reflected method.
     *
     * @throws ClassNotFoundException
     * @throws NoSuchFieldException
     * @throws SecurityException
     * @throws NoSuchMethodException
     */
    private static Method buildAdd()
            throws ReflectiveOperationException {

        // load class
        Class<?> clazz = Class.forName(className);

        // get add method and allow access to it
        Class<?>[] parameterTypes = {String.class, String.class,
                                     int.class, String.class,
                                     String.class, String.class,
                                     String.class, String.class,
                                     String.class, int.class,
                                     Pattern.class};
        // Here add takes the split Pattern as an eleventh parameter, so no static field has to be
        // replaced as on the Java 7 path. The types must match exactly, or NoSuchMethodException
        // is thrown.
        Method method = clazz.getDeclaredMethod("add",
                                                parameterTypes);
        // add is not public; without this, invoke throws IllegalAccessException.
        method.setAccessible(true);

        return method;
    }

    /**
     * Check if the CurveDB exists.
     *
     * @return True, if sun.security.ec.CurveDB can be loaded.
     */
    public static boolean curveDbExists() {
        try {
            // Loading also initializes the class. Only ClassNotFoundException maps to false;
            // linkage or initializer errors propagate to the caller.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Add the brainpool curves to the sun.security.ec curve DB.
     *
     * @throws ClassNotFoundException
     * @throws NoSuchFieldException
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    @SuppressWarnings("unchecked")
    public static void addTlsBrainpoolCurves() throws ReflectiveOperationException {

        // load the (immutable) sun.security.ec.CurveDB
        Class<?> clazz = Class.forName(className);

        // check if the curve is already known
        Method lookup = clazz.getDeclaredMethod("lookup", String.class);
        // lookup is not public, hence getDeclaredMethod plus setAccessible, unlike the public
        // getECParameterSpec used on the Java 7 path.
        lookup.setAccessible(true);
        // A null result means the OID is unknown. Skipping known OIDs keeps repeated calls from
        // adding a curve twice.
        if (lookup.invoke(null, "1.3.36.3.3.2.8.1.1.7") == null) {

            String name = "brainpoolP256r1";
            String soid = "1.3.36.3.3.2.8.1.1.7";
            int type = P;
            String sfield = "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377";
            String a = "7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9";
            String b = "26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6";
            String x = "8BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262";
            String y = "547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997";
            String n = "A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7";
            int h = 1;
            // Argument order must follow the parameterTypes array in buildAdd.
            add(name, soid, type, sfield, a, b, x, y, n, h);
        }

        // check if the curve is already known
        if (lookup.invoke(null, "1.3.36.3.3.2.8.1.1.11") == null) {

            String name = "brainpoolP384r1";
            String soid = "1.3.36.3.3.2.8.1.1.11";
            int type = P;
            String sfield = "8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B412B1DA197FB71123ACD3A729901D1A71874700133107EC53";
            String a = "7BC382C63D8C150C3C72080ACE05AFA0C2BEA28E4FB22787139165EFBA91F90F8AA5814A503AD4EB04A8C7DD22CE2826";
            String b = "4A8C7DD22CE28268B39B55416F0447C2FB77DE107DCD2A62E880EA53EEB62D57CB4390295DBC9943AB78696FA504C11";
            String x = "1D1C64F068CF45FFA2A63A81B7C13F6B8847A3E77EF14FE3DB7FCAFE0CBD10E8E826E03436D646AAEF87B2E247D4AF1E";
            String y = "8ABE1D7520F9C2A45CB1EB8E95CFD55262B70B29FEEC5864E19C054FF99129280E4646217791811142820341263C5315";
            String n = "8CB91E82A3386D280F5D6F7E50E641DF152F7109ED5456B31F166E6CAC0425A7CF3AB6AF6B7FC3103B883202E9046565";
            int h = 1;
            add(name, soid, type, sfield, a, b, x, y, n, h);
        }

        // check if the curve is already known
        if (lookup.invoke(null, "1.3.36.3.3.2.8.1.1.13") == null) {

            String name = "brainpoolP512r1";
            String soid = "1.3.36.3.3.2.8.1.1.13";
            int type = P;
            String sfield = "AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA703308717D4D9B009BC66842AECDA12AE6A380E62881FF2F2D82C68528AA6056583A48F3";
            String a = "7830A3318B603B89E2327145AC234CC594CBDD8D3DF91610A83441CAEA9863BC2DED5D5AA8253AA10A2EF1C98B9AC8B57F1117A72BF2C7B9E7C1AC4D77FC94CA";
            String b = "3DF91610A83441CAEA9863BC2DED5D5AA8253AA10A2EF1C98B9AC8B57F1117A72BF2C7B9E7C1AC4D77FC94CADC083E67984050B75EBAE5DD2809BD638016F723";
            String x = "81AEE4BDD82ED9645A21322E9C4C6A9385ED9F70B5D916C1B43B62EEF4D0098EFF3B1F78E2D0D48D50D1687B93B97D5F7C6D5047406A5E688B352209BCB9F822";
            String y = "7DDE385D566332ECC0EABFA9CF7822FDF209F70024A57B1AA000C55B881F8111B2DCDE494A5F485E5BCA4BD88A2763AED1CA2B2FA8F0540678CD1E0F3AD80892";
            String n = "AADD9DB8DBE9C48B3FD4E6AE33C9FC07CB308DB3B3C9D20ED6639CCA70330870553E5C414CA92619418661197FAC10471DB1D381085DDADDB58796829CA90069";
            int h = 1;
            add(name, soid, type, sfield, a, b, x, y, n, h);
        }

        // read the OID map of the CurveDB
        Field oidMapField = clazz.getDeclaredField("oidMap");
        // oidMap is private, so access must be granted before it is read.
        oidMapField.setAccessible(true);
        Object oidMapObject = oidMapField.get(null);
        // Unchecked cast, hence the suppression on the method. A wrong element type would only
        // show when an entry is read.
        Map<String, ECParameterSpec> oidMap = (Map<String, ECParameterSpec>) oidMapObject;

        // initialize a new collection with all available curves
        Collection<ECParameterSpec> specCollection;
        // values() is a live view backed by oidMap, so the curves added above are included, along
        // with any entries added later.
        specCollection = oidMap.values();
        // The wrapper keeps holders of specCollection from changing oidMap through it.
        specCollection = Collections.unmodifiableCollection(specCollection);
        Field specCollectionField = clazz.getDeclaredField("specCollection");
        specCollectionField.setAccessible(true);
        // This runs even when every curve was already known, so specCollection is always replaced
        // by a view of the current map.
        specCollectionField.set(null, specCollection);
    }

    /**
     * Decode the provided values and add the curve to the sun.security.ec
     * curve DB.
     *
     * @param name The name of the curve.
     * @param soid The OID of the curve (string).
     * @param type Type of the field.
     * @param sfield String representation of the p in hexadecimal format.
     * @param a String representation of the a in hexadecimal format.
     * @param b String representation of the b in hexadecimal format.
     * @param x String representation of the x in hexadecimal format.
     * @param y String representation of the y in hexadecimal format.
     * @param n String representation of the order n in hexadecimal format.
     * @param h Integer value of the cofactor.
     * @throws ClassNotFoundException
     * @throws NoSuchFieldException
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    static void add(String name, String soid, int type, String sfield, String a,
            String b, String x, String y, String n, int h)
            throws ReflectiveOperationException {

        // access the private sun.security.ec.add method
        if (addMethod == null) {
            // The reflective lookup runs on the first add only, unless buildAdd throws, in which
            // case the next add tries again.
            addMethod = buildAdd();
        }

        // invoke add method
        Object[] curveParams = new Object[]{name, soid, type, sfield, a, b, x, y, n, h,
            Pattern.compile(SPLIT_PATTERN)};
        // The target is null because add is static. Exceptions thrown inside add arrive wrapped in
        // InvocationTargetException.
        addMethod.invoke(null, curveParams);
    }

}
