package com.dalvato.vodafoneaddressbookbackup.provider;

import com.dalvato.service.CoreDatabaseProvider;

/**
 * This component is used to implement
 * the {@link com.dalvato.service.CoreDatabaseProvider}.
 */
public class PhoneBackupCoreDatabaseProvider extends CoreDatabaseProvider {

}
