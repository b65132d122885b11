package com.meldaro.scram_sasl.client;

import com.meldaro.scram_sasl.common.ScramException;

/**
 * Client-side functionality of SCRAM SASL mutual challenge-response authorisation protocol.
 *
 */
public interface ScramClientFunctionality {
    String prepareFirstMessage(String username)
            throws ScramException;

    String prepareFinalMessage(
            String serverFirstMessage,
            String password)
            throws ScramException;

    /**
     * State values returned by getState, listed in the same order as the three message steps
     * declared above.
     */
    boolean checkServerFinalMessage(String serverFinalMessage);

    boolean isSuccessful();

    boolean isEnded();

    State getState();

    enum State {
        INITIAL,
        FIRST_PREPARED,
        FINAL_PREPARED,
        ENDED
    }
}
