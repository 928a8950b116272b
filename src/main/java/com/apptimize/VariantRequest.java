package com.apptimize;

import java.util.List;

/**
 * A config node that carries the targeting conditions deciding whether its variant applies.
 */
interface VariantRequest {
    List<Action> getVariables();

    List<Action> getEvents();
}
