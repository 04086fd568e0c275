package com.dralerix;

/*synthetic*/ class JadFrontEnd$1 {
}
