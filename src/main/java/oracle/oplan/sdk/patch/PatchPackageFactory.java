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
     * @param zipFilePath
     * @param zipFilePath2
     * @return
     * @throws PatchPackageException
     */
    @Deprecated  
    public abstract PatchPackage getPatchPackageFromZip( ZipInputStream zipFilePath,
                                                         String zipFilePath2 )
                                                          throws
                                                              PatchPackageException;
    
    /**
     * Same as the two-argument form, plus the bundle file to read alongside the zip stream.
     */
    public abstract PatchPackage getPatchPackageFromZip( ZipInputStream zipFilePath,
                                                          String zipFilePath2 , String bundleFile)
                                                           throws
                                                               PatchPackageException;

    /**
     * Builds a package from a bundle stream, tagged with the given bundle ID.
     */
    public abstract PatchPackage getPatchBundleFromBundleStream( InputStream bundleStream, String patchBundleID )
            throws
                PatchPackageException;


    /**
     * Gives callers an empty bag whose admission rule is decided by the implementation.
     */
    public abstract PatchPackagesBag getPatchPackageBagInstance();
    
    
    /**
     * @param topCompositePatchId
     * @param systemFolder
     * @param patchFiles
     * @param retrievePrereqs
     * @return
     * @throws PatchPackageException
     */
    public abstract PatchPackage getPatchPackage( String topCompositePatchId,
                                                  String systemFolder,
                                                  List<String> patchFiles,
                                                  boolean retrievePrereqs )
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
