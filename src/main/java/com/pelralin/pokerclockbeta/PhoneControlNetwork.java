/*
 * Finds this device's LAN IPv4 address for phone control. findAddress gathers every network that
 * ConnectivityManager reports, with the active one first, and turns each into a Candidate holding
 * its connection state, transports and link addresses. selectAddress then picks the first
 * site-local IPv4 address on a connected Wi-Fi or Ethernet network that is neither VPN nor
 * cellular, and it prefers the active network. A failure while reading one network skips only that
 * network. If nothing fits, an IOException with a user-facing message is thrown.
 */
package com.pelralin.pokerclockbeta;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class PhoneControlNetwork {
  static InetAddress findAddress(Context context) throws IOException {
    ConnectivityManager manager;
    try {
      manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    } catch (RuntimeException unexpected) {
      throw new IOException("无法读取电视局域网连接", unexpected);
    }
    if (manager == null) {
      throw new IOException("无法读取电视局域网连接");
    }
    Network activeNetwork = null;
    // A value of -1 means no active type is known. On API 23 and later only activeNetwork is
    // filled in.
    int activeType = -1;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        activeNetwork = manager.getActiveNetwork();
      } else {
        NetworkInfo active = manager.getActiveNetworkInfo();
        if (active != null && active.isConnected()) {
          activeType = active.getType();
        }
      }
    } catch (RuntimeException ignored) {
    }
    // LinkedHashSet drops the duplicate of the active network that getAllNetworks returns, while
    // keeping the active network first.
    Set<Network> networks = new LinkedHashSet<Network>();
    if (activeNetwork != null) {
      networks.add(activeNetwork);
    }
    try {
      Network[] all = manager.getAllNetworks();
      if (all != null) {
        networks.addAll(Arrays.asList(all));
      }
    } catch (RuntimeException ignored) {
    }
    List<Candidate> candidates = new ArrayList<Candidate>();
    for (Network network : networks) {
      if (network == null) continue;
      try {
        NetworkInfo info = manager.getNetworkInfo(network);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        LinkProperties properties = manager.getLinkProperties(network);
        // A network with any missing piece of state is skipped rather than failing the whole
        // search.
        if (info == null || capabilities == null || properties == null) continue;
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        List<LinkAddress> links = properties.getLinkAddresses();
        for (LinkAddress link : links) {
          addresses.add(link.getAddress());
        }
        // Before API 23, networks are matched by their legacy type, so several networks of the
        // active type may all count as active.
        boolean active = activeNetwork != null
            ? activeNetwork.equals(network)
            : activeType >= 0 && info.getType() == activeType;
        candidates.add(new Candidate(active, info.isConnected(),
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            addresses));
      } catch (RuntimeException ignored) {
      }
    }
    return selectAddress(candidates);
  }

  static InetAddress selectAddress(List<Candidate> candidates) throws IOException {
    for (int pass = 0; pass < 2; pass++) {
      for (Candidate candidate : candidates) {
        if (candidate.active != (pass == 0) || !candidate.connected
            || (!candidate.wifi && !candidate.ethernet) || candidate.vpn
            || candidate.cellular) {
          continue;
        }
        for (InetAddress address : candidate.addresses) {
          // Site-local covers 10/8, 172.16/12 and 192.168/16, so IPv6, loopback and public
          // addresses are passed over.
          if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
            return address;
          }
        }
      }
    }
    throw new IOException("未找到局域网 IPv4 地址，请确认电视已连接 Wi-Fi 或网线");
  }

  /**
   * Holds a snapshot of one network's state. selectAddress takes a list of these directly, so the
   * selection rule runs on plain values.
   */
  static final class Candidate {
    final boolean active;
    final boolean connected;
    final boolean wifi;
    final boolean ethernet;
    final boolean vpn;
    final boolean cellular;
    final List<InetAddress> addresses;

    Candidate(boolean active, boolean connected, boolean wifi,
        boolean ethernet, boolean vpn, boolean cellular,
        List<InetAddress> addresses) {
      this.active = active;
      this.connected = connected;
      this.wifi = wifi;
      this.ethernet = ethernet;
      this.vpn = vpn;
      this.cellular = cellular;
      this.addresses = addresses;
    }
  }
}
