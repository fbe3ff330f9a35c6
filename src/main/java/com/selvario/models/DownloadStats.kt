package com.selvario.models

/** Totals over the stored downloads. */
class DownloadStats
