package com.raltafen.dba;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the maker's database-access library configuration, imported by the application:
 * registers the MyBatis mappers of every dal.mapper package; the DataSource is Spring Boot's, from
 * the spring.datasource settings.
 */
@Configuration
@MapperScan(basePackages = "com.raltafen.**.dal.mapper")
public class DBAConfiguration {
}
