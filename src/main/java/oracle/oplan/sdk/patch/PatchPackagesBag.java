/*
 * Collects patch packages in insertion order and admits each one only when the subclass's
 * shouldAddToBag check returns true. Callers then read filtered views: packages by kind
 * (engineered system, bundle, generic), everything flattened into sub-patches, or patches matching
 * target types. Every view is a fresh unmodifiable list built on each call, so it reflects the bag
 * as it is at that moment. The primary package can be set explicitly; otherwise it is derived from
 * the contents. A separate map of string maps keyed by patch ID is carried alongside, and callers
 * can replace it.
 */
package oracle.oplan.sdk.patch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.patchmodel.EngineeredSystemPatch;
import model.patchmodel.GenericPatch;
import model.patchmodel.PatchBundle;
import model.patchmodel.PatchPackage;

import oracle.osysmodel.patchsdk.PatchPackageException;

public abstract class PatchPackagesBag {

    private final Logger logger = Logger.getLogger( PatchPackagesBag.class.getName() );
    
    /**
     * Package-private and mutable; the setter swaps in the caller's map as is, and the getter
     * hands back that same live map.
     */
    Map<String,Map<String, String>> userPatchLocationMapForPatchID = new HashMap<String, Map<String, String>>();
    
    /**
     * Holds only packages that passed shouldAddToBag; add itself does no duplicate check, so the
     * same package can appear twice if the subclass allows it.
     */
    private final List<PatchPackage> bag = new ArrayList<PatchPackage>();

    /**
     * Explicit override; while null, getPrimaryPatchPackage derives the primary from the bag
     * contents.
     */
    private PatchPackage primaryPatchPackage;

    /**
     * Sets the primary patch package. If none is set, the first patch in the
     * bag is used as the primary patch package.
     *
     * @param primaryPatchPackage
     */
    public void setPrimaryPatchPackage(PatchPackage primaryPatchPackage) {
        this.primaryPatchPackage = primaryPatchPackage;
    }

    /**
     * Returns the primary patch package if set, else the first engineered
     * system patch, bundle or patch in the bag.
     *
     * @return
     */
    public PatchPackage getPrimaryPatchPackage() {
        // Engineered systems win regardless of insertion order: a bag holding a bundle and then an
        // engineered system returns the engineered system.
        if (this.primaryPatchPackage != null) {
            return this.primaryPatchPackage;
        }

        List<EngineeredSystemPatch> esysPatches = getEngineeredSystemPatches();
        if (esysPatches != null && esysPatches.size() > 0) {
            return esysPatches.get(0);
        }

        List<PatchBundle> patchBundles = getBundlePatches();
        if (patchBundles != null && patchBundles.size() > 0) {
            return patchBundles.get(0);
        }

        // Reached only when the bag has no engineered systems or bundles, so this is the first
        // package in the bag; an empty bag gives null.
        List<GenericPatch> patches = getAllPatches();
        if (patches != null && patches.size() > 0) {
            return patches.get(0);
        }

        return null;
    }

    public List<PatchPackage> getBagContents() {
        // Read-only view over the live list, so packages added later show through it.
        return Collections.unmodifiableList(this.bag);
    }

    /**
     * Final, so subclasses cannot bypass the shouldAddToBag check. A false result drops the
     * package with only a fine log; an exception is logged at SEVERE and rethrown with the bag
     * left unchanged.
     */
    public final void add(PatchPackage p) throws PatchPackageException 
    {
       try {
            logger.fine("Checking to add patch package: " + p + " to the bag.");
           if ( shouldAddToBag(p) ) 
            {
                logger.fine("Check passes to add patch package: " + p + " to the bag. Adding...");
                this.bag.add( p );
            } 
            else {
               logger.fine("Check did not pass hence not adding patch package: " + p + " to the bag. No exceptions where thrown.");
            }
        } catch (PatchPackageException ex) {
           logger.log(Level.SEVERE, "Check did not pass hence not adding patch package: " + p + " to the bag. Exceptions is being thrown.", ex);
           throw ex;
        }
    }

    /**
     * Return true if the item can be added. False if cannot add the item
     *
     * @param p
     * @return
     */
    protected abstract boolean shouldAddToBag( PatchPackage p ) throws
                                                                  PatchPackageException;

    public List<GenericPatch> getPatchesForTargetType( String targetType )
    {
        assert targetType != null;

        // Wraps the single type in a one-element list so the shared multi-type filter does the
        // work.
        List<String> targetTypes = new ArrayList<String>();
        targetTypes.add( targetType );
        return this.getPatchesForTargetTypes( targetTypes );
    }

    /**
     * Return all patches available in this bag that contains patches for the target types
     * Include patches from engineered systems and bundles
     *
     * @param targetTypes
     * @return
     */
    public List<GenericPatch> getPatchesForTargetTypes( List<String> targetTypes )
    {
        // With assertions disabled, an empty list simply yields an empty result, because contains
        // never matches.
        assert targetTypes.size() > 0;

        List<GenericPatch> res = new ArrayList<GenericPatch>();
        for ( GenericPatch p : getAllPatches() )
        {
            for ( String at : p.getApplicableTargets() )
            {
                // The res.contains check stops a patch from being added twice when several of its
                // applicable targets are requested. For example, a patch targeting A and B,
                // queried with [A, B], appears once. The check is a linear scan using equals.
                if ( targetTypes.contains( at ) 
                        && (!res.contains( p )) ) {
                    res.add( p );
                }
            }
        }
        return Collections.unmodifiableList( res );
    }
    
    /**
     * Returns engineered system patches and bundles broken down to sub patches
     * Includes all
     * @return
     */
    public List<GenericPatch> getAllPatches()
    {
        List<GenericPatch> res = new ArrayList<GenericPatch>();
        for ( PatchPackage pp : this.bag )
        {
            // Engineered systems and bundles are expanded into their sub-patches, and the
            // containers themselves are not included. Anything else is taken as a single patch.
            if ( pp instanceof EngineeredSystemPatch )
            {
                logger.log( Level.FINE, "Found patch at location " + pp.getPatchLocation() + " which is instance of EngineeredSystemPatch")  ;
                
                EngineeredSystemPatch esys = (EngineeredSystemPatch) pp;
                for ( GenericPatch p : esys.getSubPatches() )
                {
                    res.add( p );
                }
            }
            else if ( pp instanceof PatchBundle )
            {
                logger.log( Level.FINE, "Found patch at location " + pp.getPatchLocation() + " which is instance of PatchBundle")  ;
            
                PatchBundle bundle = (PatchBundle) pp;
                for ( GenericPatch p : bundle.getSubPatches() )
                {
                    res.add( p );
                }

            }
            else
            {
                logger.log( Level.FINE, "Found patch at location " + pp.getPatchLocation() + " which is instance of GenericSingletonPatch")  ;
                
                // Any package that is neither kind must be a GenericPatch, or this cast throws
                // ClassCastException.
                GenericPatch p = (GenericPatch) pp;
                res.add( p );
            }
        }
        return Collections.unmodifiableList( res );
    }

    /**
     * Return all generic patches in this bag
     *
     * @return
     */
    public List<GenericPatch> getGenericPatches()
    {
        // Top-level only, unlike getAllPatches: sub-patches inside bundles or engineered systems
        // are not included.
        List<GenericPatch> res = new ArrayList<GenericPatch>();
        for ( PatchPackage pp : this.bag )
        {
            if ( pp instanceof GenericPatch )
            {
                GenericPatch p = (GenericPatch) pp;
                res.add( p );
            }
        }
        return Collections.unmodifiableList( res );
    }
    
    /**
     * Return all bundles in this bag
     *
     * @return
     */
    public List<PatchBundle> getBundlePatches()
    {
        List<PatchBundle> res = new ArrayList<PatchBundle>();
        for ( PatchPackage pp : this.bag )
        {
            if ( pp instanceof PatchBundle )
            {
                PatchBundle p = (PatchBundle) pp;
                res.add( p );
            }
        }
        return Collections.unmodifiableList( res );
    }

    /**
     * Return all engineered system patches in this bag
     *
     * @return
     */
    public List<EngineeredSystemPatch> getEngineeredSystemPatches()
    {
        List<EngineeredSystemPatch> res = new ArrayList<EngineeredSystemPatch>();
        for ( PatchPackage pp : this.bag )
        {
            if ( pp instanceof EngineeredSystemPatch )
            {
                EngineeredSystemPatch p = (EngineeredSystemPatch) pp;
                res.add( p );
            }
        }
        return Collections.unmodifiableList( res );
    }

    /**
     * Joins the IDs of engineered systems, then bundles, then generic patches, separated by ", ".
     * The first flag keeps a separator off the front. For example, engineered system E1 plus
     * generic G1 and G2 gives "E1, G1, G2", and an empty bag gives "".
     */
    public String getPatchesListAsString()
    {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for ( PatchPackage pp : getEngineeredSystemPatches() ) {
            if (first) {
                first = false;
                sb.append(pp.getPatchID());
            } else {
                sb.append(", ").append(pp.getPatchID());
            }
        }
        for ( PatchPackage pp : getBundlePatches() ) {
            if (first) {
                first = false;
                sb.append(pp.getPatchID());
            } else {
                sb.append(", ").append(pp.getPatchID());
            }
        }
        for ( PatchPackage pp : getGenericPatches() ) {
            if (first) {
                first = false;
                sb.append(pp.getPatchID());
            } else {
                sb.append(", ").append(pp.getPatchID());
            }
        }
        return sb.toString();
    }
    
    public void setUserPatchLocationMapForPatchID(Map<String, Map<String, String>> userPatchLocationMapForPatchID) {
        // Stores the caller's map reference rather than a copy, so later changes the caller makes
        // to it are visible here.
        this.userPatchLocationMapForPatchID = userPatchLocationMapForPatchID;
    }

    public Map<String, Map<String, String>> getUserPatchLocationMapForPatchID() {
        return userPatchLocationMapForPatchID;
    }
}
