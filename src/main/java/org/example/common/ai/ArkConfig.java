/*
 * Turns the ark.apiKey and ark.baseUrl properties into the ArkService bean, which is shut down
 * with the context.
 */
package org.example.common.ai;

import com.volcengine.ark.runtime.service.ArkService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Builds the ArkService that ChatServiceImpl calls from the ark.* properties.
 */
@Configuration
public class ArkConfig {

    @Value("${ark.apiKey:your-api-key}")
    private String apiKey;

    @Value("${ark.baseUrl:}")
    private String baseUrl;

    /**
     * shutdownExecutor runs when the context closes, as at the end of ChatExample's try block.
     */
    @Bean(destroyMethod = "shutdownExecutor")
    public ArkService arkService() {
        ArkService.Builder builder = ArkService.builder().apiKey(apiKey);
        // A blank or unset baseUrl leaves the builder's own default address.
        if (StringUtils.isNotBlank(baseUrl)) {
            builder.baseUrl(baseUrl);
        }
        return builder.build();
    }
}
