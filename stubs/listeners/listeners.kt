// Stand-in for Play services' task listeners (package listeners).
package listeners

fun interface SuccessListener<T> {
  fun onSuccess(result: T?)
}

fun interface FailureListener {
  fun onFailure(error: Exception)
}
