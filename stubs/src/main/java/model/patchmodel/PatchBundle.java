// Stand-in for the outside patch model's bundle patch type (plain, written from its callers).
package model.patchmodel;

public class PatchBundle extends Bundle {
}
