package com.obvefen.forms.client.ext;

/**
 * An enumeration describing who may see a form type.
 */
public enum Visibility {
    /** Everyone */
    PUBLIC,

    /** The owner only */
    PRIVATE,

    /** The users of the owner's tenant */
    PUBLICTENANT
}
