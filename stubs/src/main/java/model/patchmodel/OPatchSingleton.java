// Stand-in for the outside patch model's one-off patch type (plain, written from its callers).
package model.patchmodel;

public class OPatchSingleton extends GenericPatch {
}
