/*
 * Answers whether a user id passes the organisation check by calling OrganClient.authenticate,
 * caching each answer per id for ten seconds.
 */
package org.meltero.hand.http.passport;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.meltero.admin.organ.OrganClient;
import org.meltero.data.message.ReturnResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class OrganService {
    private OrganClient organClient;
    private final LoadingCache<Long, Boolean> userAuthenticatedCache;

    @Autowired
    public OrganService(OrganClient organClient) {
        this.organClient = organClient;

        // Entries expire ten seconds after they are written, so a change on the organisation side
        // shows up here within that time.
        this.userAuthenticatedCache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.SECONDS)
            .build(new CacheLoader<Long, Boolean>() {
                @Override
                public Boolean load(@NonNull Long uid) throws Exception {
                    ReturnResult<?> result = organClient.authenticate(uid);
                    // An error result maps to false rather than a failure; only an exception
                    // thrown by the client makes the load fail.
                    if (result.hasError()) return false;
                    return true;
                }
            });
    }

    public Mono<Boolean> authenticate(long uid) {
        try {
            // The cache lookup runs when this method is called, not on subscription. A checked
            // exception from the loader arrives wrapped in ExecutionException inside Mono.error.
            return Mono.just(userAuthenticatedCache.get(uid));
        } catch (ExecutionException e) {
            return Mono.error(e);
        }
    }
}
