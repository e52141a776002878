package com.ixvoza.lib.sec.service;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.persistence.IDatabase;

public interface IUploader {

	void upload(IDatabase database, Configuration configuration);
}
