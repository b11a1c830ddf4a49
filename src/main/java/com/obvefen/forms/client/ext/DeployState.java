package com.obvefen.forms.client.ext;

/**
 * An enumeration describing a deployment state.
 */
public enum DeployState {
    /** Within the development lifecycle */
    DEVELOPMENT,

    /** Deployed */
    PRODUCTION
}
