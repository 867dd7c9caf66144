package com.galrolin.iptv
