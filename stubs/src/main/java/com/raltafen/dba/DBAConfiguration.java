package com.raltafen.dba;

import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the maker's database-access library configuration, imported by the application.
 */
@Configuration
public class DBAConfiguration {
}
