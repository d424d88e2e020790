/*
 * The host's part: a Spring Boot gateway that loads the plug-in through its auto-configuration.
 * The stand-in clients from stubs/ are beans built from settings and OrganService is brought in,
 * so all ten filters are registered. /backend/** is the routes' target on this machine and
 * answers 200 to every request that passed a filter.
 */
package org.meltero.hand.example;

import java.util.Set;

import org.meltero.admin.organ.LocalOrganClient;
import org.meltero.admin.organ.OrganClient;
import org.meltero.hand.http.passport.OrganService;
import org.meltero.sns.wechat.client.LocalSNSWechatClient;
import org.meltero.sns.wechat.client.SNSWechatClient;
import org.meltero.user.client.LocalUserCenterClient;
import org.meltero.user.client.LocalUserWebClient;
import org.meltero.user.client.UserCenterClient;
import org.meltero.user.client.UserWebClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

@SpringBootApplication
@Import(OrganService.class)
public class ExampleGatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleGatewayApplication.class, args);
    }

    @Bean
    public UserCenterClient userCenterClient() {
        return new LocalUserCenterClient();
    }

    @Bean
    public UserWebClient userWebClient(@Value("${stand-ins.user-web.base-uri}") String baseUri) {
        return new LocalUserWebClient(baseUri);
    }

    @Bean
    public SNSWechatClient snsWechatClient(@Value("${stand-ins.wechat.authorize-url}") String authorizeBaseUrl) {
        return new LocalSNSWechatClient(authorizeBaseUrl);
    }

    @Bean
    public OrganClient organClient(@Value("${stand-ins.organ.member-uids}") Set<Long> memberUids) {
        return new LocalOrganClient(memberUids);
    }

    @Bean
    public RouterFunction<ServerResponse> backend() {
        return RouterFunctions.route(RequestPredicates.path("/backend/**"),
            request -> ServerResponse.ok().bodyValue("passed " + request.path() + "\n"));
    }
}
