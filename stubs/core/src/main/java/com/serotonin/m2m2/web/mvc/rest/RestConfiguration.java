package com.serotonin.m2m2.web.mvc.rest;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Stand-in core: the Spring MVC set-up of /rest/*. */
@Configuration
@EnableWebMvc
public class RestConfiguration implements WebMvcConfigurer {
    public static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        converters.add(new StringHttpMessageConverter());
        converters.add(new MappingJackson2HttpMessageConverter(MAPPER));
    }
}
