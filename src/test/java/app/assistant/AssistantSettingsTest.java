/*
 * Exercises the reference filter of an assistant task and the provider, chat and prompt settings
 * of an assistant source. The first test changes one task step by step, so each assertion depends
 * on the settings left by the lines before it. The second takes an AssistantSource from having no
 * provider to having an enabled one, then changes settings and checks the flags and strings
 * derived from them.
 */
package app.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;

import app.publication.Bible;
import app.publication.Reference;

/**
 * Where an assistant task applies, and when the assistant is on.
 */
public class AssistantSettingsTest {
    @Test
    public void taskAppliesByBookTestamentScopeAndBible() {
        // A new task matches John 3:16 at verse scope before any filter is set.
        AssistantTask task = new AssistantTasks().addTask();
        Reference john = new Reference("C01", "JHN", 3, "16");
        assertTrue(task.matchesScope(john, ReferenceScope.VERSE));

        // The testament "OT" alone rejects JHN. Listing JHN in includes brings it back, and a
        // later exclude of the same book does not remove it.
        task.setTestaments("OT");
        assertFalse(task.matchesReference(john));
        task.setIncludes("JHN, ROM");
        assertTrue(task.matchesReference(john));
        task.setExcludes("JHN");
        assertTrue("includes win over excludes", task.matchesReference(john));
        // Once includes are cleared, the exclude of JHN rejects it even though both testaments are
        // listed.
        task.setIncludes("");
        task.setTestaments("OT,NT");
        assertFalse(task.matchesReference(john));
        assertFalse("no testament for other codes", task.matchesReference(new Reference("C01", "FRT", 1)));

        task.setExcludes("");
        // With VERSE removed from the scopes, the same reference still matches at chapter scope.
        task.getScopes().remove(ReferenceScope.VERSE);
        assertFalse(task.matchesScope(john, ReferenceScope.VERSE));
        assertTrue(task.matchesScope(john, ReferenceScope.CHAPTER));

        // An inactive task no longer matches John, whatever its other filters say.
        task.setActive(false);
        assertFalse(task.matchesReference(john));
    }

    @Test
    public void assistantIsOnWithAnEnabledProvider() {
        AssistantSource assistant = new AssistantSource();
        assertFalse(assistant.isEnabled());
        // A disabled provider does not count, so getAiProvider stays null. The second provider is
        // added without being disabled and is then the one returned.
        AIProvider disabled = assistant.getProviders().add(AIProviderService.ANTHROPIC);
        disabled.setEnabled(false);
        assertNull(assistant.getAiProvider());
        AIProvider gloo = assistant.getProviders().add(AIProviderService.GLOO);
        assertEquals(gloo, assistant.getAiProvider());
        assertTrue(assistant.isChatEnabled());
        // Setting chat-enabled to "false" turns off follow-ups as well as chat.
        assistant.getSettings().setValue("chat-enabled", "false");
        assertFalse(assistant.isChatEnabled());
        assertFalse(assistant.isFollowUpEnabled());
        assistant.setEnabled(false);
        assertFalse(assistant.isEnabled());

        // The system message is the text trimmed. After setDefaultRole(false) the system message
        // is empty and the trimmed text comes from getInstructions instead.
        assistant.setText(" Be brief. ");
        assertEquals("Be brief.", assistant.getSystemMessage());
        assistant.setDefaultRole(false);
        assertEquals("", assistant.getSystemMessage());
        assertEquals("Be brief.", assistant.getInstructions());

        // With no question-format setting the question comes back unchanged. Once a format is set,
        // %language%, %question% and %content% are replaced, and %content% takes the provider's
        // assistant-id feature.
        assertEquals("Why?", assistant.formatQuestion("Why?", "fr"));
        assistant.getSettings().setValue("question-format", "In %language%, for %content%: %question%");
        gloo.getFeatures().setValue("assistant-id", "app-1");
        assertEquals("In fr, for app-1: Why?", assistant.formatQuestion("Why?", "fr"));
    }
}
