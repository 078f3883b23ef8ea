/*
 * Tests how OPlanBundle looks up readme texts. A prefixed key falls back to the plain key when it
 * has no text of its own, and an optional note gives null when absent. A step message is read from
 * its property key, then from the primary patch's own bundle text, then from its literal value,
 * and EM execution mode rewrites the result. Each test starts from a fresh OPlan thread context
 * holding a system instance with one CRS cluster, and that context is cleared again afterwards.
 */
package oracle.oplan.sdk.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import model.SystemInstance;
import model.db_crs.CRSCluster;
import model.patchmodel.OPatchSingleton;
import model.patchmodel.PatchPackage;
import oracle.opatch.system.automation.jaxb.Readme;
import oracle.opatch.system.automation.jaxb.Text;
import oracle.oplan.core.patch.impl.OPlanCoreIntgFactory;
import oracle.oplan.core.readme.HtmlReadmeGenerator;
import oracle.oplan.sdk.graphlib.ConfigGraph;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.patch.PatchPackageFactory;
import oracle.oplan.sdk.patch.PatchPackagesBag;

/** The readme's message lookups: prefixed keys with their fallbacks, and the EM rewrites of step texts. */
class ReadmeMessagesTest {

    /**
     * A new cluster comes with each test instance; emReplacements changes its version after setup
     * has registered it, so the lookups see the change through the system instance.
     */
    CRSCluster cluster = new CRSCluster();

    @BeforeEach
    void oplan() {
        // Any context left on this thread by an earlier test is cleared before the factory, system
        // instance and config graph that the lookups read are installed.
        OPlan.getInstance().cleanupThreadContext();
        OPlan.getInstance().setOPlanInstgFactory(new OPlanCoreIntgFactory());
        SystemInstance si = new SystemInstance();
        si.getTargets().add(cluster);
        OPlan.getInstance().setSystemInstance(si);
        OPlan.getInstance().setConfigGraph(new ConfigGraph(si, null));
    }

    @AfterEach
    void reset() {
        // Clearing here keeps the patch bag and EM properties set by emReplacements away from
        // later tests on the same thread.
        OPlan.getInstance().cleanupThreadContext();
    }

    @Test
    void prefixedLookup() {
        // This prefix has its own TITLE text, so no fallback is needed.
        assertEquals("Rolling apply in the existing homes",
                OPlanBundle.getPrefixedReadmeMessage("InplaceApplyRolling", "TITLE"));
        // No text for that prefix: the plain key.
        assertEquals("Patching plan", OPlanBundle.getPrefixedReadmeMessage("OplaceSwitchback", "TITLE"));
        // The arguments fill the text's placeholders in order: "1" is the patch list and "c" the
        // home.
        assertEquals("Steps to roll back patch(es) 1 from c",
                OPlanBundle.getPrefixedReadmeMessage("ROLLBACK", "README_TITLE", "1", "c"));
        // An empty prefix reads the unprefixed README_TITLE text.
        assertEquals("Steps for patch(es) 1 on c",
                OPlanBundle.getPrefixedReadmeMessage("", "README_TITLE", "1", "c"));
        // A plan note exists only for some prefixes; the others get none.
        assertEquals("<li>Patch the hosts <b>one at a time</b>: while one host is patched, the others keep the services up.</li>",
                OPlanBundle.getPrefixedMessageNE(HtmlReadmeGenerator.class, "InplaceApplyRolling", "PLAN_NOTE",
                        "<li>", "</li>", "<b>", "</b>"));
        // The rolling note above took four arguments that fill its list-item and bold tags in
        // order; this call passes none and gets null back instead of an exception.
        assertNull(OPlanBundle.getPrefixedMessageNE(HtmlReadmeGenerator.class, "InplaceApplyNonRolling", "PLAN_NOTE"));
    }

    @Test
    void emReplacements() throws Exception {
        // A key no bundle of ours has is read from the primary patch's own bundle text.
        PatchPackage patch = new OPatchSingleton();
        patch.setAutoXmls(Collections.singletonList("<automation/>"));
        // The bundle is in properties form with a single STOP entry; the trailing newline ends
        // that entry and does not appear in the result.
        patch.setResourceBundle("STOP=Stop OPatch auto on %Host.hostName% for %OracleHome.description%,"
                + " {0}%RACDatabase.databaseName%{1}\n");
        PatchPackagesBag bag = PatchPackageFactory.getInstance(new OPlanCoreIntgFactory()).getPatchPackageBagInstance();
        bag.add(patch);
        // The fallback bundle is the primary patch's, so adding the patch to the bag alone is not
        // enough.
        bag.setPrimaryPatchPackage(patch);
        OPlan.getInstance().getOPlanEnv().setPatchesBag(bag);
        Readme byKey = new Readme();
        byKey.setMessage(new Text());
        byKey.getMessage().setPropertyKey("STOP");
        Readme byValue = new Readme();
        byValue.setMessage(new Text());
        byValue.getMessage().setValue("Run {0}it{1} on %Host.hostName%");

        // Outside EM the patch text comes back as stored, with its %…% placeholders and {0}/{1}
        // markers untouched.
        assertEquals("Stop OPatch auto on %Host.hostName% for %OracleHome.description%, {0}%RACDatabase.databaseName%{1}",
                OPlanBundle.getStepMessage(byKey));
        assertEquals("Run {0}it{1} on %Host.hostName%", OPlanBundle.getStepMessage(byValue));
        // A key that the patch text lacks too: the plain value.
        Readme missing = new Readme();
        missing.setMessage(new Text());
        missing.getMessage().setPropertyKey("NO_SUCH_KEY");
        missing.getMessage().setValue("Plain text");
        // The key is in neither our bundles nor the patch text, so the literal value is used.
        assertEquals("Plain text", OPlanBundle.getStepMessage(missing));

        Properties em = new Properties();
        em.setProperty("ExecutionMode", "EM");
        // The same Readme objects are looked up again, now under ExecutionMode EM.
        OPlan.getInstance().getOPlanEnv().setProperties(em);
        // Traced from the asserts: %Host.hostName% becomes "the host", %OracleHome.description%
        // becomes "the home", and {0}%RACDatabase.databaseName%{1} becomes '', so the markers turn
        // into quotes and the database placeholder disappears.
        assertEquals("Stop OPatch auto on the host for the home, ''", OPlanBundle.getStepMessage(byKey));
        // A literal text gets the quotes but keeps its placeholders.
        assertEquals("Run 'it' on %Host.hostName%", OPlanBundle.getStepMessage(byValue));
        // Under a 12.1 cluster the tool is named in one word.
        cluster.setVersion("12.1.0.2");
        assertEquals("Stop OPatchauto on the host for the home, ''", OPlanBundle.getStepMessage(byKey));
    }
}
