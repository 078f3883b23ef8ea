package oracle.opatchauto.core.binary;

import java.io.File;
import java.util.ArrayList;

/**
 * Class which handles all the patches registered by the user via the API.
 *
 */
public class SessionPatches {

	//Enum to handle the different kinds of patches that can be added to Auto.

	public enum PatchType { ONE_OFF, COMPOSITE, SYSTEM_PATCH, ERROR, UNKNOWN }

	//Keeps track of all the patches added by a call to addPatch / addParentLocn
	private ArrayList<String> registeredPatchLocations = new ArrayList<String>();
	/**
	 * Both lists compare locations as exact strings, so the same directory spelled differently,
	 * such as relative or with a trailing separator, is registered again.
	 */
	private ArrayList<String> registeredParentLocations = new ArrayList<String>();


	/**
	 * Given the patch location, detects what kind of patch it is.
	 * Returns ERROR if the location is not a directory and UNKNOWN
	 * if no patch type could be detected.
	 * 
	 */
	public static PatchType getPatchType(String patch_locn) {

		// A missing path or a plain file is ERROR before any patch inspection runs.
		if (!OPatchAutoUtil.checkValidLocn(patch_locn)) {
			OACLogger.info("INVALID: Either this location does not exist or it is not a Directory.");
			return PatchType.ERROR;
		}

		// Order matters: the first test that accepts wins, SystemPatch before Composite before
		// OneOff. Each helper turns its own errors into false, so an unreadable directory usually
		// ends as UNKNOWN.
		try {
			if (OPatchAutoUtil.isSystemPatch(patch_locn))
				return PatchType.SYSTEM_PATCH;

			if (OPatchAutoUtil.isComposite(patch_locn))
				return PatchType.COMPOSITE;

			if (OPatchAutoUtil.isOneOff(patch_locn))
				return PatchType.ONE_OFF;

		} catch (Exception e) {
			return PatchType.ERROR;
		}

		// UNKNOWN means an existing directory that none of the three tests accepted.
		return PatchType.UNKNOWN;
	}


	/**
	 * Checks if the given patch_locn is a OneOff, a valid SystemPatch
	 * or a CompositePatch.
	 * Returns true if the patch_locn is indeed a valid patch location
	 * that can be added to the list of patch in this session session.
	 *
	 */
	public static boolean isPatchValid(String patch_locn) {

		// ERROR and UNKNOWN are both rejected; the other three types count as valid.
		PatchType pt = getPatchType(patch_locn);
		if (pt == PatchType.ERROR || pt == PatchType.UNKNOWN)
			return false;

		return true;
	}

	/**
	 * Given a parent location, returns an ArrayList containing the Strings
	 * representing each patch which need to be considered for patching from
	 * this parent location.
	 *
	 *
	 */
	public static ArrayList<String> readParentLocation(String parent_locn) {

		ArrayList<String> completePatchList = new ArrayList<String>();

		//Create a File object for this parent dir
		File parent_directory = new File(parent_locn);

		//Find all the sub-directories under this parent dir
		File[] patchDir_list = parent_directory.listFiles(new FilterDirectories());
		// A parent that is missing or not a directory has no sub-directories to list.
		if (patchDir_list == null) {
			patchDir_list = new File[0];
		}

		// Only immediate sub-directories are examined; patches nested deeper are not searched.
		for (File patch_dir : patchDir_list) {
			String patch_location = "";

			// Paths are canonicalised before detection, so the returned entries are absolute and
			// canonical.
			try {
				//Get the complete path of this location
				patch_location = patch_dir.getCanonicalPath();

				//Find out what kind of patch this is
				PatchType pt = SessionPatches.getPatchType(patch_location);
				if (pt == PatchType.ERROR || pt == PatchType.UNKNOWN) {
					OACLogger.info("Unable to detect patch type of \"" + patch_location +"\". This directory will be ignored.");
				} else {

					// A SystemPatch is listed by its own directory, not expanded into its
					// sub-patches; getAllSubpatches does that expansion.
					if (PatchType.SYSTEM_PATCH == pt) {
						ArrayList<String> innerPatches = OPatchAutoUtil.getSubPatchesInSystemPatch(patch_location);

						if (innerPatches.size() < 1) {
							OACLogger.info("Unable to locate valid patches inside \"" + patch_location +"\". This directory will be ignored.");
						} else {
							//This is a valid SystemPatch, add it to this list.
							completePatchList.add(patch_location);
						}

					} else if (PatchType.ONE_OFF == pt || PatchType.COMPOSITE == pt) {

						//Valid OneOff/Composite, add it to the list
						completePatchList.add(patch_location);
					}
				}
			} catch (Exception e) {
				OACLogger.info("Error handling this patch location \"" + patch_location +"\". This directory will be ignored.");
				OACLogger.printStackTrace(e);
			}
		}
		return completePatchList;
	}


	/*
	 *  Helper method handy when calling PatchingSession.addPatch / removePatch
	 *  programmatically. When this method is called, you do not not have to
	 *  worry about the specific patchid or even the patch tyoe (oneoff /
	 *  composite / system patch).
	 *
	 *
	 * Returns an ArrayList<String> containing the list of *all* the patch locations
	 * under this patch location.
	 *
	 * If given a valid SystemPatch location, returns paths to all the sub-patches
	 * inner oneoffs, which will be found directly under the SystemPatch. A SystemPatch
	 * could contain a number of OneOffs, or a more than one Composite patches. This returns
	 * *all* of these inner-patches as an ArrayList<String>
	 *
	 * If given a valid OneOff or Composite patch location, returns this patch
	 * as a single entry in the returned ArrayList <String>.
	 *
	 * If the patch location is invalid (i.e. PatchType.UnKnown or ERROR) returns an
	 * empty list.
	 *
	 */
	public static ArrayList<String> getAllSubpatches(String patch_locn) {

		ArrayList<String> innerPatches = new ArrayList<String>();

		try {
			// Unlike readParentLocation, a SystemPatch here is expanded into its sub-patch
			// locations, and a OneOff or Composite comes back as the given string, not
			// canonicalised.
			PatchType pt = getPatchType(patch_locn);
			if (pt == PatchType.ERROR || pt == PatchType.UNKNOWN) {
				OACLogger.info("INVALID: Unable to detect patch type of this location: " + patch_locn);
				return new ArrayList<String>();
			} else {

				if (PatchType.SYSTEM_PATCH == pt) {
					innerPatches = OPatchAutoUtil.getSubPatchesInSystemPatch(patch_locn);

					if (innerPatches.size() < 1) {
						OACLogger.info("INVALID: Unable to locate valid patches inside this SystemPatch: " + patch_locn);
						return new ArrayList<String>();
					} else {
						//SystemPatch, add these inner patches to the return list
						return innerPatches;
					}

				} else if (PatchType.ONE_OFF == pt || PatchType.COMPOSITE == pt) {

					//Valid OneOff/Composite, add it to the list
					innerPatches.add(patch_locn);
					return innerPatches;
				}
			}
		} catch (Exception e) {
			OACLogger.info("ERROR handling this patch location: " + patch_locn);
			OACLogger.printStackTrace(e);
			return new ArrayList<String>();
		}

		return innerPatches;
	}


	/*
	 * Given the parent location, adds all Subpatches that it find directly
	 * underneath this parent location to the list of patches to be applied.
	 *
	 * This might find either OneOffs, SystemPatches or Composite patches
	 * directly underneath the parent location. All these patches are added
	 * to the session.
	 *
	 * If we find a bad SystemPatch with 0 sub-patches inside it, this is ignored.
	 * If a patch has already been added to this session, it is ignored this time.
	 *
	 * Returns results for each of the patch locations that are considered
	 * during this invocation of addParentLoc.
	 *
	 */
	public SessionResults addParentLocn(String parent_locn) {

		SessionResults results = new SessionResults();

		// A parent already registered returns an empty result set, with no per-patch entries.
		if (registeredParentLocations.contains(parent_locn)) {
			OACLogger.info("WARNING : This parent location has already been registered: " + parent_locn);
			return results;
		}

		//Create a File object for this parent dir, using the specified string
		File parent_directory = new File(parent_locn);

		//Find all the sub-directories under this parent dir, this might contain a combination
		// of SystemPatches, and/or OneOffs / Composite
		File[] patchDir_list = parent_directory.listFiles(new FilterDirectories());
		// A parent that is missing or not a directory has no sub-directories to list.
		if (patchDir_list == null) {
			patchDir_list = new File[0];
		}

		//Iterate through each of the sub-directories under this parent
		for (File patch_dir : patchDir_list) {

			String patch_location = "";
			String reason = "";

			try {

				//Get the complete path of this location
				patch_location = patch_dir.getCanonicalPath();

				//Find out what kind of patch this is :
				PatchType pt = SessionPatches.getPatchType(patch_location);
				// Outcomes differ: an undetectable directory is recorded as SKIPPED, while an
				// empty SystemPatch or an exception is recorded as FAILED.
				if (pt == PatchType.ERROR || pt == PatchType.UNKNOWN) {

					reason = "Unable to detect patch type of \"" + patch_location +"\". This directory will be ignored.";
					OACLogger.info(reason);
					results.addPatchResult(OPatchAutoUtil.buildSkippedPR(patch_location, reason));

				} else {

					if (PatchType.SYSTEM_PATCH == pt) {
						ArrayList<String> innerPatches = OPatchAutoUtil.getSubPatchesInSystemPatch(patch_location);

						if (innerPatches.size() < 1) {
							reason = "Unable to locate valid patches inside \"" + patch_location +"\". This directory will be ignored.";
							OACLogger.info(reason);
							results.addPatchResult(OPatchAutoUtil.buildFailedPR(patch_location, reason));

						} else {

							//This is a SystemPatch, add it to this patch
							SessionResults single = this.addPatch(patch_location);
							results.addPatchResults(single.getAllResults());
						}

					} else if (PatchType.ONE_OFF == pt || PatchType.COMPOSITE == pt) {
						SessionResults single = this.addPatch(patch_location);
						results.addPatchResults(single.getAllResults());
					}
				}
			} catch (Exception e) {
				reason = "Error handling this patch location \"" + patch_location +"\". This directory will be ignored";
				OACLogger.info(reason);
				OACLogger.printStackTrace(e);
				results.addPatchResult(OPatchAutoUtil.buildFailedPR(patch_location, reason + ":\n"+e.toString()));
			}
		}

		// The parent is registered even when every sub-directory was skipped or failed, so a later
		// call with the same string does nothing.
		OACLogger.info("Registered this parent location: " + parent_locn);
		//Remember this parent location so it is not processed again
		registeredParentLocations.add(parent_locn);

		// Warns whenever nothing succeeded, including when every patch found was already
		// registered.
		if (results.getSuccessfulPatches().size() < 1) {
			OACLogger.info("WARNING: No VALID patches found inside this parent location: " + parent_locn);
		}

		return results;
	}


	/*
	 * Adds the patch location to the session. If it is either a valid OneOff,
	 * Composite patch or a SystemPatch, it gets added to this session.
	 * A patch could be invalid for any of the following reasons:
	 *
	 * - The patch_locn does not exist (or it is not a directory)
	 * - The patch_locn is a SystemPatch with not a single OneOff/Composite
	 *   directly under it.
	 * - The patch_locn is not a OneOff, Composite OR SystemPatch
	 * - The patch has already been added to this session
	 *
	 */
	public SessionResults addPatch(String patch_locn) {
		SessionResults result = new SessionResults();

		// Duplicates are reported as SKIPPED without detecting the patch type again.
		if (registeredPatchLocations.contains(patch_locn)) {
			String reason = "This patch location has already been registered: " + patch_locn;
			OACLogger.info("WARNING : " + reason);
			result.addPatchResult(OPatchAutoUtil.buildSkippedPR(patch_locn, reason));
			return result;
		}

		PatchType pt = SessionPatches.getPatchType(patch_locn);
		// An invalid location is SKIPPED and not registered, so a later call with the same
		// location is checked again.
		if (pt == PatchType.ERROR || pt == PatchType.UNKNOWN) {
			String reason = "Unable to detect patch type at this location: " + patch_locn;
			OACLogger.info(reason);
			result.addPatchResult(OPatchAutoUtil.buildSkippedPR(patch_locn, reason));
			return result;
		}

		//Looks like a valid patch, add it to the internal list
		registeredPatchLocations.add(patch_locn);

		// The location is registered exactly as given, so the duplicate check only catches an
		// identical string.
		OACLogger.console("Patch selected: " + patch_locn +"\n");

		//Add this to the results and return
		result.addPatchResult(OPatchAutoUtil.buildSuccessfulPR(patch_locn));
		return result;
	}

	/*
	 * Returns patch locations for all the patches that have been added to this session
	 *
	 */
	public ArrayList<String> getAllRegisteredPatches() {
		// Returns the internal list itself, not a copy; changes made by the caller alter what this
		// session treats as registered.
		return registeredPatchLocations;
	}

	/*
	 * Returns parent patch locations for all the parent locations that have been
	 * added to this session
	 *
	 */
	public ArrayList<String> getAllRegisteredParentLocns() {
		// Also the internal list; removing an entry lets that parent location be processed again.
		return registeredParentLocations;
	}

}
