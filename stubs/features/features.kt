// Stand-in for Play services' API features (package features).
package features

class ApiFeature(val name: String, val version: Long)
