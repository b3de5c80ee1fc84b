/*
 * Abstract base that joins OnSelectBrandListener with Serializable, so a brand-selection callback
 * can be placed wherever a Serializable value is required.
 */
package com.selvirel.carmayor.model;

import com.selvirel.carmayor.listener.OnSelectBrandListener;

import java.io.Serializable;

public abstract class OnSelectBrandModel implements OnSelectBrandListener,
        Serializable {

    private static final long serialVersionUID = 1L;

}
