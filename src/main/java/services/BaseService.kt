package services

import android.app.Service

/** Base of the Hilt generation's services: Hilt's generated service injects the fields in onCreate. */
abstract class BaseService : Service()
