/*
 * Single-method contract for obtaining a ListIAdditionalPIM.
 */
package com.dalvato.sync.client.pim;

public interface IListAdditionalPIMFactory {
	ListIAdditionalPIM newListIAdditionalPIM();
}
