/*
 * Registers brainpool curves in the JDK's elliptic-curve table by reflection, through CurveDB when
 * that class loads and NamedCurve otherwise, then calls ECExtender.
 */
package de.ixsavel.security.tls.brainpool.curves;

public class BrainAdder {

    public static void addBrainpool() throws ReflectiveOperationException {
        if (TlsBrainCurvesJava8.curveDbExists()) {
            TlsBrainCurvesJava8.addTlsBrainpoolCurves();
        } else {
            TlsBrainCurvesJava7.addTlsBrainpoolCurves();
        }

        // Runs on either route, only after the curve table step has finished without throwing.
        ECExtender.addBrainpoolCurves();
    }
}
