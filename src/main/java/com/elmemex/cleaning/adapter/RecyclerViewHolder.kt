package com.elmemex.cleaning.adapter

/** The holder of the cleaning screens' lists is the base one. */
typealias RecyclerViewHolder = com.elmemex.base.baseclass.RecyclerViewHolder
