package com.tallaren.mango.spring;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration for the Mango Excel reports DAOs
 */
@Configuration
@ComponentScan(basePackages = {
        "com.tallaren.mango.excelreports.dao"
})
public class ExcelReportsSpringConfiguration {

}
