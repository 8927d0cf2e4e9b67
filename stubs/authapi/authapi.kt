// Stand-in for Play services' auth API names (package authapi).
package authapi

object AuthApis {
  const val SMS_RETRIEVER = "SmsRetriever.API"
}
