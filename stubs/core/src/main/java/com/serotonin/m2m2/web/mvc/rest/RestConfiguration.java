package com.serotonin.m2m2.web.mvc.rest;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.module.JacksonModuleDefinition;
import com.serotonin.m2m2.module.JacksonModuleDefinition.ObjectMapperSource;
import com.serotonin.m2m2.module.ModuleRegistry;

/** Stand-in core: the Spring MVC set-up of /rest/*. */
@Configuration
@EnableWebMvc
public class RestConfiguration implements WebMvcConfigurer {
    /** The REST object mapper; messages are written translated, and each module's REST Jackson module is added. */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .registerModule(new SimpleModule().addSerializer(TranslatableMessage.class,
                    new JsonSerializer<TranslatableMessage>() {
                        @Override
                        public void serialize(TranslatableMessage m, JsonGenerator g, SerializerProvider p)
                                throws IOException {
                            g.writeString(m.translate(Common.getTranslations()));
                        }
                    }));

    public static void registerModules() {
        for (JacksonModuleDefinition def : ModuleRegistry.getDefinitions(JacksonModuleDefinition.class))
            if (def.getSourceMapperType() == ObjectMapperSource.REST)
                MAPPER.registerModule(def.getJacksonModule());
    }

    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        converters.add(new StringHttpMessageConverter());
        converters.add(new MappingJackson2HttpMessageConverter(MAPPER));
    }
}
