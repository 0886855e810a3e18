/*
 * Checks that DelayJob copies its context into an AttributesDO entity while keeping its own
 * context map.
 */
package com.github.welrarex.delaytask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.github.welrarex.toolbox.model.AttributesDO;

class DelayJobTest {

    @Test
    void contextWritesReachAnAttributesEntity() {
        AttributesDO entity = new AttributesDO();
        // build records the job key both in the context and as an entity attribute.
        DelayJob<AttributesDO> job = DelayJob.build("order", entity);
        assertEquals("order", job.getContext().get(DelayJob.CONTEXT_PARAM_JOB_KEY));
        assertEquals("order", entity.getAttribute(DelayJob.CONTEXT_PARAM_JOB_KEY));

        job.addContextParam("a", 1).addContextParams(Map.of("b", 2)).setJobKey("refund");
        assertEquals(Map.of("a", 1, "b", 2, DelayJob.CONTEXT_PARAM_JOB_KEY, "refund"), job.getContext());
        assertEquals(1, entity.getAttribute("a"));
        assertEquals(2, entity.getAttribute("b"));
        assertEquals("refund", entity.getAttribute(DelayJob.CONTEXT_PARAM_JOB_KEY));

        // Removing an attribute changes only the entity, so the context and the entity are
        // separate maps.
        job.removeAttribute("a");
        assertNull(entity.getAttribute("a"));
        assertEquals(1, job.getContext().get("a"));
    }

    @Test
    void attributesEntityWithNullContextGetsAnEmptyContext() {
        // A null context becomes an empty map, not null.
        DelayJob<AttributesDO> job = new DelayJob<>(new AttributesDO(), null);
        assertEquals(Map.of(), job.getContext());
    }
}
