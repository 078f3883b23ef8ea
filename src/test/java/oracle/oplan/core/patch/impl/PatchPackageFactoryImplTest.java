/*
 * Reads the sample patches through PatchPackageFactory, built on OPlanCoreIntgFactory, from
 * directories, from in-memory zips and from bundle.xml streams. It checks which PatchPackage
 * subtype comes back and with which ids, locations and target types. The sample tree is made once
 * per class in a static temp dir, and two engineered-system patches are added to it. These differ
 * only in their minimum version: 4001 asks for 99.0, which the tests expect to be refused. Each
 * test ends by cleaning this thread's OPlan context.
 */
package oracle.oplan.core.patch.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.patchmodel.Bundle;
import model.patchmodel.CompositePatch;
import model.patchmodel.EngineeredSystemPatch;
import model.patchmodel.GenericPatch;
import model.patchmodel.OPatchSingleton;
import model.patchmodel.PatchBundle;
import model.patchmodel.PatchPackage;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanUserException;
import oracle.oplan.sdk.patch.PatchPackageFactory;
import oracle.oplan.sdk.patch.PatchPackagesBag;
import oracle.osysmodel.patchsdk.PatchPackageException;

/** Patches read from directories, zips and bundle streams through PatchPackageFactory. */
class PatchPackageFactoryImplTest {

    @TempDir
    static Path dir;
    static File p;

    @BeforeAll
    static void samples() throws Exception {
        // The script must exit with 0. Its output is not discarded here, unlike in Samples.make.
        assertEquals(0, new ProcessBuilder("bash", "samples/make_samples.sh", dir.toString()).start().waitFor());
        p = new File(dir.toFile(), "patches");
        // 4000 is read normally, while 4001 is used only in refused.
        engineered("4000", "12.1.0.1.0");
        engineered("4001", "99.0");
    }

    /** An engineered-system patch with one sub-patch 4009 for rac and sidb, one automation and messages. */
    static void engineered(String id, String min) throws Exception {
        // Writes id/4009/etc/config/inventory.xml, id/automation/apply.xml and
        // messages.properties, plus a bundle.xml naming the sub-patch and its two targets.
        File d = new File(p, id);
        new File(d, "4009/etc/config").mkdirs();
        new File(d, "automation").mkdirs();
        Files.writeString(new File(d, "4009/etc/config/inventory.xml").toPath(), "<patch id=\"4009\"/>");
        Files.writeString(new File(d, "automation/apply.xml").toPath(), "<automation operation=\"apply\"/>");
        Files.writeString(new File(d, "automation/messages.properties").toPath(), "M1=hello");
        // The bundle's rac and sidb targets come back as rac_database and oracle_database.
        Files.writeString(new File(d, "bundle.xml").toPath(), "<bundle id=\"" + id + "\" type=\"engineered\" "
            + "minOPlanVersion=\"" + min + "\"><subpatch location=\"4009\"><target type=\"rac\"/>"
            + "<target type=\"sidb\"/></subpatch></bundle>");
    }

    @AfterEach
    void freshOPlan() {
        OPlan.getInstance().cleanupThreadContext();
    }

    static PatchPackageFactory factory() {
        return PatchPackageFactory.getInstance(new OPlanCoreIntgFactory());
    }

    static PatchPackage fromDir(String name) throws Exception {
        return factory().getPatchPackageFromDir(new File(p, name));
    }

    /**
     * Zips every regular file under p/name into memory, with entry names prefixed by name/, e.g.
     * 1001/etc/config/inventory.xml.
     */
    static ZipInputStream zip(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Path top = new File(p, name).toPath();
        try (ZipOutputStream z = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(top)) {
            // The cast lets a Stream be walked with for-each, and try-with-resources closes both
            // the walk and the zip writer.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                z.putNextEntry(new ZipEntry(name + "/" + top.relativize(f)));
                z.write(Files.readAllBytes(f));
            }
        }
        // The bytes are read only after the try, when closing the ZipOutputStream has finished the
        // archive.
        return new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    static String describe(GenericPatch g) {
        // Gives id, "@", location, then the list's toString, e.g. "1001@" + p + "/1001[cluster]".
        return g.getPatchID() + "@" + g.getPatchLocation() + g.getApplicableTargets();
    }

    @Test
    void fromDirectory() throws Exception {
        PatchPackage oneOff = fromDir("1001");
        // A one-off is an OPatchSingleton, and a composite keeps parts 2001 and 2002 under its own
        // id. Bundle 3000's sub-patches each keep their own target.
        assertEquals("1001@" + p + "/1001[cluster]", describe(assertInstanceOf(OPatchSingleton.class, oneOff)));
        CompositePatch composite = assertInstanceOf(CompositePatch.class, fromDir("2000"));
        assertEquals("2000@" + p + "/2000[cluster]", describe(composite));
        assertEquals(List.of("2001", "2002"), composite.getSubPatches().stream().map(GenericPatch::getPatchID).toList());
        PatchBundle bundle = assertInstanceOf(PatchBundle.class, fromDir("3000"));
        assertEquals(List.of("3001@" + p + "/3000/3001[cluster]", "3002@" + p + "/3000/3002[rac_database]"),
            bundle.getSubPatches().stream().map(PatchPackageFactoryImplTest::describe).toList());
        EngineeredSystemPatch esys = assertInstanceOf(EngineeredSystemPatch.class, fromDir("4000"));
        assertEquals("4009@" + p + "/4000/4009[rac_database, oracle_database]", describe(esys.getSubPatches().get(0)));
        // The automation XML and the messages file come back as their file text.
        assertEquals(List.of("<automation operation=\"apply\"/>"), esys.getAutoXmls());
        assertEquals("M1=hello", esys.getResourceBundle());
    }

    @Test
    void fromZipAndBundleStream() throws Exception {
        // Zipped patches take the location given by the caller, not a disk path. A sub-patch's
        // location is that base plus its directory name, e.g. /stage/3002.
        PatchPackage oneOff = factory().getPatchPackageFromZip(zip("1001"), "/stage/1001");
        assertEquals("1001@/stage/1001[cluster]", describe((GenericPatch) oneOff));
        Bundle bundle = (Bundle) factory().getPatchPackageFromZip(zip("3000"), "/stage", "B1");
        // With the three-argument overload, the given id B1 becomes the bundle's id.
        assertEquals("B1", bundle.getPatchID());
        assertEquals("3002@/stage/3002[rac_database]", describe(bundle.getSubPatches().get(1)));
        EngineeredSystemPatch esys = (EngineeredSystemPatch) factory().getPatchPackageFromZip(zip("4000"), "/s", "E");
        assertEquals("4009@/s/4009[rac_database, oracle_database]", describe(esys.getSubPatches().get(0)));
        assertEquals("M1=hello", esys.getResourceBundle());
        // A bundle.xml stream alone yields the bundle, with sub-patches placed under the given
        // base.
        PatchPackage streamed = factory().getPatchBundleFromBundleStream(
            new FileInputStream(new File(p, "3000/bundle.xml")), "/s");
        assertEquals("3001@/s/3001[cluster]", describe(((PatchBundle) streamed).getSubPatches().get(0)));
        streamed = factory().getPatchBundleFromBundleStream(new FileInputStream(new File(p, "4000/bundle.xml")), "/s");
        // The minimum version is read from the bundle.xml attribute.
        assertEquals("12.1.0.1.0", ((EngineeredSystemPatch) streamed).getMinOPlanVersion());
    }

    @Test
    void givenPatchesAndBag() throws Exception {
        // The final flag chooses between a composite and a singleton for the same id, location and
        // targets.
        assertInstanceOf(OPatchSingleton.class, factory().getPatchPackage("77", "/s/77", List.of("has"), false));
        GenericPatch composite = (GenericPatch) factory().getPatchPackage("78", "/s/78", List.of("has"), true);
        assertEquals("78@/s/78[has]", describe(assertInstanceOf(CompositePatch.class, composite)));
        PatchPackagesBag bag = factory().getPatchPackageBagInstance();
        bag.add(composite);
        bag.add(fromDir("1001"));
        bag.add(fromDir("3000"));
        // 3000 is primary, and the listing order differs from insertion order, putting 3000 before
        // 78 and 1001.
        assertEquals("3000", bag.getPrimaryPatchPackage().getPatchID());
        assertEquals("3000, 78, 1001", bag.getPatchesListAsString());
        // A target-type lookup reaches into bundle 3000, returning 3001 next to 1001 but not
        // composite 78, whose only target is has.
        assertEquals(List.of("1001", "3001"),
            bag.getPatchesForTargetType("cluster").stream().map(GenericPatch::getPatchID).toList());
        assertEquals(List.of(composite), bag.getPatchesForTargetType("has"));
    }

    @Test
    void refused() throws Exception {
        // Both a plain directory and one whose bundle.xml names a sub-patch without a location are
        // refused. So are truncated XML and a non-bundle root read from a stream.
        assertThrows(PatchPackageException.class, () -> fromDir("notapatch"));
        Files.writeString(new File(p, "notapatch/bundle.xml").toPath(), "<bundle id=\"5\"><subpatch/></bundle>");
        assertThrows(PatchPackageException.class, () -> fromDir("notapatch"));
        for (String xml : new String[] {"<bundle", "<patch id=\"1\"/>"}) {
            assertThrows(PatchPackageException.class,
                () -> factory().getPatchBundleFromBundleStream(new ByteArrayInputStream(xml.getBytes()), "/s"));
        }
        // The refusal message reads the configuration, here the sample home's.
        OPlan.getInstance().getOPlanEnv().setProperty("OracleHome", dir.resolve("home").toString());
        // A minimum version that is too high gives OPlanUserException, not PatchPackageException,
        // from both a directory and a stream.
        OPlanUserException e = assertThrows(OPlanUserException.class, () -> fromDir("4001"));
        assertTrue(e.getMessage().contains("version 99.0 or later"), e.getMessage());
        e = assertThrows(OPlanUserException.class, () -> factory().getPatchBundleFromBundleStream(
            new FileInputStream(new File(p, "4001/bundle.xml")), "/s"));
        assertTrue(e.getMessage().contains("version 99.0 or later"), e.getMessage());
    }
}
