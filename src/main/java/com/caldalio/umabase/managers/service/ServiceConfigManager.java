/*
 * Holds the ControllerService passed to init; no other behaviour is defined.
 */
package com.caldalio.umabase.managers.service;

import com.caldalio.umabase.services.ControllerService;

public class ServiceConfigManager {


    private ControllerService service;

    public void init(ControllerService service) {
        this.service = service;

    }
}
