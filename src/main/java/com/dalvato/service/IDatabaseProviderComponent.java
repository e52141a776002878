/*
 * Lets a component expose its database components as an untyped List.
 */
package com.dalvato.service;

import java.util.List;

public interface IDatabaseProviderComponent {

    List getDatabaseComponents();
}
