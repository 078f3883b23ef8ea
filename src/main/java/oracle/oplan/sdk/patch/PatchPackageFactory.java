package oracle.oplan.sdk.patch;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipInputStream;

import model.patchmodel.PatchPackage;

import oracle.oplan.core.patch.impl.PatchPackageFactoryImpl;
import oracle.oplan.sdk.intg.OPlanIntgFactory;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.osysmodel.patchsdk.PatchPackageException;

/**
 * Factory pattern to return the PatchPackageFactory implementation class
 */
public abstract class PatchPackageFactory {
    
    /**
     *
     * @param patchExtractedLocationOnDisk Location of patch on disk.
     * 
     * @return Patch package instance.
     *
     * @throws oracle.osysmodel.patchsdk.PatchPackageException
     */
    public abstract PatchPackage getPatchPackageFromDir( File patchExtractedLocationOnDisk
                                                       )
                                                        throws
                                                            PatchPackageException;

    /**
     * @param patchArtifactsZip
     * @param patchLocationWhilePatching
     * @return
     * @throws PatchPackageException
     */
    @Deprecated  
    public abstract PatchPackage getPatchPackageFromZip( ZipInputStream patchArtifactsZip,
                                                         String patchLocationWhilePatching )
                                                          throws
                                                              PatchPackageException;
    
    /**
     * Same as the two-argument form, plus the id the patch takes.
     */
    public abstract PatchPackage getPatchPackageFromZip( ZipInputStream patchArtifactsZip,
                                                          String patchLocationWhilePatching , String patchId)
                                                           throws
                                                               PatchPackageException;

    /**
     * Builds a package from a bundle stream, placed at the given location.
     */
    public abstract PatchPackage getPatchBundleFromBundleStream( InputStream bundleXmlStream, String patchLocationWhilePatching )
            throws
                PatchPackageException;


    /**
     * Gives callers an empty bag whose admission rule is decided by the implementation.
     */
    public abstract PatchPackagesBag getPatchPackageBagInstance();
    
    
    /**
     * @param patchIdentifier
     * @param patchLocationWhilePatching
     * @param applicableTargets
     * @param isComposite
     * @return
     * @throws PatchPackageException
     */
    public abstract PatchPackage getPatchPackage( String patchIdentifier,
                                                  String patchLocationWhilePatching,
                                                  List<String> applicableTargets,
                                                  boolean isComposite )
                                                   throws
                                                       PatchPackageException;
    
    /**
     * Each call overwrites the integration factory held by the OPlan singleton, so the latest
     * caller's factory applies process-wide. A new implementation object is returned on every
     * call; nothing is cached.
     */
    public static PatchPackageFactory getInstance(OPlanIntgFactory oplanIntgFactory) {
        OPlan.getInstance().setOPlanInstgFactory(oplanIntgFactory);
        return new PatchPackageFactoryImpl();
    }
    
}
