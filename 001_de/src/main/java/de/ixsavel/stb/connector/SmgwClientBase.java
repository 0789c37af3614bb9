package de.ixsavel.stb.connector;

import io.netty.util.concurrent.Future;

public interface SmgwClientBase {

    /**
     * Start the SmgwClient and init. the connection to the SMGW
     */
    void run();

    /**
     * Shut down the SMGW client and shutdown the connection to the SMGW
     *
     * @return Future that resolves after the shutdown of the connection to the SMGW (or connection try) was executed
     */
    Future<?> shutDown();


    /**
     * SmgwClient returns true only once its channel is in the DATA TLS state, not merely open.
     */
    boolean isConnected();

    boolean isControlChannel();

}
