/*
 * Stand-in: declaration of the terminal's device-service SDK (a device that is not
 * available here), holding only the members this project calls.
 */
package com.brirara.apiservice.aidl;

/**
 * Base of the error-code classes of the device service.
 */
public class BaseError {
}
