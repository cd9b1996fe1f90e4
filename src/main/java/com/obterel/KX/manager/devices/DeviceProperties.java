/*
 * Declares an empty class with no fields or methods.
 */
package com.obterel.KX.manager.devices;

public class DeviceProperties
{
}
