/*
 * Registers the gateway filter factories for user, app, SNS, WeChat and organisation
 * authentication as Spring beans. Two factories are always created. The others appear only when
 * the clients or the OrganService they need already exist as beans. Those dependencies are
 * injected lazily, so a client is resolved only when a filter first uses it.
 */
package org.meltero.hand.http.passport;

import org.meltero.hand.http.passport.filter.factory.AppOrganUserWebAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.AppSNSUserAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.AppUserWebAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.AppUserWechatMediaPlatformAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.AppUserWithSNSUserAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.AppWechatUserMediaPlatformAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.OrganUserWebAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.UserWebAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.WechatUserAuthenticateGatewayFilterFactory;
import org.meltero.hand.http.passport.filter.factory.WechatUserMediaPlatformAuthenticateGatewayFilterFactory;
import org.meltero.sns.wechat.client.SNSWechatClient;
import org.meltero.user.client.UserCenterClient;
import org.meltero.user.client.UserWebClient;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;

/**
 * Naming the class as a string avoids a compile-time dependency on it. The bean conditions below
 * only see beans registered before this class is processed.
 */
@AutoConfigureAfter(name = "org.meltero.hand.http.configuration.GatewayConfiguration")
@Configuration
public class GatewayPluginAutoConfiguration {


    /**
     * Created unconditionally with no dependencies; the bean name comes from the method name, not
     * the class name.
     */
    @Bean
    public UserWebAuthenticateGatewayFilterFactory webAuthorizeGatewayFilterFactory() {
        return new UserWebAuthenticateGatewayFilterFactory();
    }


    @Bean
    public AppUserWebAuthenticateGatewayFilterFactory appUserWebAuthenticateGatewayFilterFactory(
            Environment environment
    ) {
        return new AppUserWebAuthenticateGatewayFilterFactory(environment);
    }


    @ConditionalOnBean({UserCenterClient.class, UserWebClient.class})
    @Bean
    public AppUserWithSNSUserAuthenticateGatewayFilterFactory appUserWithSNSUserAuthenticateGatewayFilterFactory(
            @Lazy UserCenterClient userClient,
            @Lazy UserWebClient userWebClient,
            Environment environment
    ) {
        return new AppUserWithSNSUserAuthenticateGatewayFilterFactory(userClient, userWebClient, environment);
    }


    @ConditionalOnBean({UserCenterClient.class, UserWebClient.class})
    @Bean
    public AppSNSUserAuthenticateGatewayFilterFactory appSNSUserAuthenticateGatewayFilterFactory(
            Environment environment,
            @Lazy UserCenterClient userClient,
            @Lazy UserWebClient userWebClient){
        // This constructor takes the environment first, unlike the previous factory, which takes
        // the clients first.
        return new AppSNSUserAuthenticateGatewayFilterFactory(environment, userClient, userWebClient);
    }

    /**
     * Skipped entirely when no SNSWechatClient bean exists.
     */
    @ConditionalOnBean(SNSWechatClient.class)
    @Bean
    public WechatUserAuthenticateGatewayFilterFactory wechatUserAuthenticateGatewayFilterFactory
            (@Lazy SNSWechatClient wechatClient) {
        return new WechatUserAuthenticateGatewayFilterFactory(wechatClient);
    }

    /**
     * Both organisation factories depend on an OrganService bean and are absent without one.
     */
    @ConditionalOnBean(OrganService.class)
    @Bean
    public OrganUserWebAuthenticateGatewayFilterFactory organUserWebAuthenticateGatewayFilterFactory(
        @Lazy OrganService organService) {
        return new OrganUserWebAuthenticateGatewayFilterFactory(organService);
    }

    @ConditionalOnBean(OrganService.class)
    @Bean
    public AppOrganUserWebAuthenticateGatewayFilterFactory appOrganUserWebAuthenticateGatewayFilterFactory(
            @Lazy OrganService organService, Environment environment) {
        // Arguments are passed as environment then organService, the reverse of this method's
        // parameter order.
        return new AppOrganUserWebAuthenticateGatewayFilterFactory(environment, organService);
    }

    @ConditionalOnBean({UserCenterClient.class, UserWebClient.class, SNSWechatClient.class})
    @Bean
    public AppUserWechatMediaPlatformAuthenticateGatewayFilterFactory appUserWechatMediaPlatformAuthenticateGatewayFilterFactory(
            @Lazy UserCenterClient userClient,
            @Lazy UserWebClient userWebClient,
            @Lazy SNSWechatClient wechatClient,
            Environment environment) {
        return new AppUserWechatMediaPlatformAuthenticateGatewayFilterFactory(userClient, userWebClient, wechatClient,
                environment);
    }

    @ConditionalOnBean({UserCenterClient.class, UserWebClient.class})
    @Bean
    public AppWechatUserMediaPlatformAuthenticateGatewayFilterFactory appWechatUserMediaPlatformAuthenticateGatewayFilterFactory(
            Environment environment,
            @Lazy UserCenterClient userClient,
            @Lazy UserWebClient userWebClient) {
        return new AppWechatUserMediaPlatformAuthenticateGatewayFilterFactory(environment, userClient, userWebClient);
    }

    @ConditionalOnBean(SNSWechatClient.class)
    @Bean
    public WechatUserMediaPlatformAuthenticateGatewayFilterFactory wechatUserMediaPlatformAuthenticateGatewayFilterFactory
            (@Lazy SNSWechatClient wechatClient) {
        return new WechatUserMediaPlatformAuthenticateGatewayFilterFactory(wechatClient);
    }
}
