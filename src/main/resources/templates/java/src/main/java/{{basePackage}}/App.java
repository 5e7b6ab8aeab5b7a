/*
 * Declares an empty public class App in the package named by the basePackage placeholder.
 */
package {{basePackage}};

public class App {
}
