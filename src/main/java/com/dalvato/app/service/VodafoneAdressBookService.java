package com.dalvato.app.service;

import com.dalvato.service.DeviceService;

/**
 * Backup and Synchronization service of the application
 */
public class VodafoneAdressBookService extends DeviceService
{
}
