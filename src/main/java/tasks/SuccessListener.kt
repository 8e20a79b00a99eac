package tasks

import com.google.android.gms.tasks.OnSuccessListener

typealias SuccessListener = OnSuccessListener<Any?>
